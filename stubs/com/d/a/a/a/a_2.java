// Replacement of the short name com.d.a.a.a.a_2 (disk cache), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.cache.disc.DiskCache, which it holds.
package com.d.a.a.a;

import com.nostra13.universalimageloader.cache.disc.DiskCache;

public final class a_2 {
    public final DiskCache cache;

    public a_2(DiskCache cache) {
        this.cache = cache;
    }
}
