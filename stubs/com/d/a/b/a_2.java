// Replacement of the short name com.d.a.b.a_2, the maker of new image loaders, handing on to
// Universal Image Loader's ImageLoader (through com.d.a.b.e_2), one new instance per call.
package com.d.a.b;

public final class a_2 {
    public static e_2 a() {
        return new e_2();
    }
}
