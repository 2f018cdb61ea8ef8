// Replacement of the short name com.d.a.b.a.e (target image size), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.assist.ImageSize.
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class e extends ImageSize {
    public e(int width, int height) {
        super(width, height);
    }
}
