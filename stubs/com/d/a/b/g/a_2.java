// Replacement of the short name com.d.a.b.g.a_2 (bitmap processor), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.process.BitmapProcessor: process calls a.
package com.d.a.b.g;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public interface a_2 extends BitmapProcessor {
    Bitmap a(Bitmap bitmap);

    @Override
    default Bitmap process(Bitmap bitmap) {
        return a(bitmap);
    }
}
