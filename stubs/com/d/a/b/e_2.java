// Replacement of the short name com.d.a.b.e_2 (the image loader), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.ImageLoader. Each instance is a loader of its own.
package com.d.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class e_2 extends ImageLoader {
    e_2() {
    }

    /** isInited */
    public boolean b() {
        return isInited();
    }

    /** destroy */
    public void d() {
        destroy();
    }

    /** init */
    public void a(f_2 configuration) {
        init(configuration.configuration);
    }

    /** handleSlowNetwork */
    public void a(boolean slowNetwork) {
        handleSlowNetwork(slowNetwork);
    }

    /** loadImage */
    public void a(String uri, ImageSize size, d_2 options, ImageLoadingListener listener) {
        loadImage(uri, size, options.options, listener);
    }

    /** loadImage */
    public void a(String uri, ImageSize size, ImageLoadingListener listener) {
        loadImage(uri, size, listener);
    }

    /** displayImage */
    public void a(String uri, ImageView view, d_2 options) {
        displayImage(uri, view, options.options);
    }

    public void displayImage(String uri, ImageView view, d_2 options) {
        displayImage(uri, view, options.options);
    }

    /** Cancels every running and waiting load (stop). */
    public void cancelAll() {
        stop();
    }

    /** Drops the image of uri loaded at width x height from the memory cache; callers pass null last. */
    public void evict(String uri, int width, int height, Object unused) {
        getMemoryCache().remove(MemoryCacheUtils.generateKey(uri, new ImageSize(width, height)));
    }
}
