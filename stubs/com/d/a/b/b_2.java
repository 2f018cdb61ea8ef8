// Replacement of the short name com.d.a.b.b_2, handing on to Universal Image Loader's
// com.nostra13.universalimageloader.core.DefaultConfigurationFactory.
package com.d.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;

public final class b_2 {
    /** createDiskCache */
    public static com.d.a.a.a.a_2 a(Context context, FileNameGenerator names, long maxSize, int maxCount) {
        return new com.d.a.a.a.a_2(DefaultConfigurationFactory.createDiskCache(context, names, maxSize, maxCount));
    }
}
