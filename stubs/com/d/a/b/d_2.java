// Replacement of the short name com.d.a.b.d_2 (display options) and its builder d_2.a_2, handing on
// to Universal Image Loader's com.nostra13.universalimageloader.core.DisplayImageOptions(.Builder).
package com.d.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public final class d_2 {
    final DisplayImageOptions options;

    d_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static class a_2 {
        /** image resources shown while loading, for an empty uri and on failure */
        public int a, b, c;
        /** reset the view before loading, cache in memory, cache on disk */
        public boolean g, h, i;
        public ImageScaleType j = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        /** pre-processor */
        public BitmapProcessor o;

        /** build */
        public d_2 a() {
            return new d_2(new DisplayImageOptions.Builder().showImageOnLoading(a).showImageForEmptyUri(b)
                    .showImageOnFail(c).resetViewBeforeLoading(g).cacheInMemory(h).cacheOnDisk(i)
                    .imageScaleType(j).preProcessor(o).build());
        }
    }
}
