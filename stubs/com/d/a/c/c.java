// Replacement of the short name com.d.a.c.c (logging switch), handing on to Universal Image Loader's
// com.nostra13.universalimageloader.utils.L.
package com.d.a.c;

import com.nostra13.universalimageloader.utils.L;

public final class c {
    /** Turns the loader's logging off. */
    public static void a() {
        L.writeLogs(false);
    }
}
