// Replacement of the short name androidx.i.a.b (a palette of colours taken from a bitmap), with its
// builder b.a_2, listener b.c and swatch b.d, handing on to androidx.palette.graphics.Palette.
package androidx.i.a;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

public final class b {
    final Palette palette;
    /** the dominant swatch */
    public final d b_4;

    b(Palette palette) {
        this.palette = palette;
        Palette.Swatch dominant = palette.getDominantSwatch();
        b_4 = dominant == null ? null : new d(dominant.getRgb());
    }

    /** getColorForTarget */
    public int a(androidx.i.a.c target, int defaultColor) {
        return palette.getColorForTarget(target.target, defaultColor);
    }

    public static final class a_2 {
        /** the bitmap */
        public final Bitmap a;
        final Palette.Builder builder;

        public a_2(Bitmap bitmap) {
            a = bitmap;
            builder = new Palette.Builder(bitmap);
        }
    }

    /** PaletteAsyncListener */
    public interface c {
        void a(b palette);
    }

    /** Swatch */
    public static final class d {
        /** rgb */
        public final int a;

        d(int rgb) {
            a = rgb;
        }
    }
}
