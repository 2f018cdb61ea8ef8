// Replacement of the short name com.d.a.b.f.a_2 (image load listener), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.listener.ImageLoadingListener: the library calls
// the real methods, which call the short-named ones.
package com.d.a.b.f;

import android.graphics.Bitmap;
import android.view.View;

import com.d.a.b.a.b;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public interface a_2 extends ImageLoadingListener {
    /** loading started */
    void q_();

    /** loading complete */
    void a(String imageUri, Bitmap loadedImage);

    /** loading failed */
    void a(String imageUri, b failReason);

    /** loading cancelled */
    void b();

    @Override
    default void onLoadingStarted(String imageUri, View view) {
        q_();
    }

    @Override
    default void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        a(imageUri, new b(failReason));
    }

    @Override
    default void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        a(imageUri, loadedImage);
    }

    @Override
    default void onLoadingCancelled(String imageUri, View view) {
        b();
    }
}
