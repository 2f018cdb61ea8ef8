// Replacement of the short name com.d.a.a.b.a.b (memory cache), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache.
package com.d.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

public class b extends LruMemoryCache {
    public b(int maxSize) {
        super(maxSize);
    }
}
