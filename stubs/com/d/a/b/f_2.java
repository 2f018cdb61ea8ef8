// Replacement of the short name com.d.a.b.f_2 (loader configuration) and its builder f_2.a_2,
// handing on to Universal Image Loader's
// com.nostra13.universalimageloader.core.ImageLoaderConfiguration(.Builder).
package com.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public final class f_2 {
    final ImageLoaderConfiguration configuration;

    f_2(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class a_2 extends ImageLoaderConfiguration.Builder {
        /** denyCacheImageMultipleSizesInMemory */
        public boolean b;
        /** defaultDisplayImageOptions */
        public d_2 c_3;

        public a_2(Context context) {
            super(context);
        }

        /** memoryCache */
        public a_2 a(MemoryCache cache) {
            memoryCache(cache);
            return this;
        }

        /** diskCache */
        public a_2 a(com.d.a.a.a.a_2 cache) {
            diskCache(cache.cache);
            return this;
        }

        /** threadPoolSize */
        public a_2 a(int threads) {
            threadPoolSize(threads);
            return this;
        }

        /** build */
        public f_2 a() {
            if (b) denyCacheImageMultipleSizesInMemory();
            if (c_3 != null) defaultDisplayImageOptions(c_3.options);
            return new f_2(build());
        }
    }
}
