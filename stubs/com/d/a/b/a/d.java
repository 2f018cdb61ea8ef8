// Replacement of the short name com.d.a.b.a.d (image scale types), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.assist.ImageScaleType.
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class d {
    public static final ImageScaleType d = ImageScaleType.IN_SAMPLE_INT;
    public static final ImageScaleType e = ImageScaleType.EXACTLY;
}
