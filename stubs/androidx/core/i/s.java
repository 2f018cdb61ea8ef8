// Replacement of the short name androidx.core.i.s (view helpers), handing on to
// androidx.core.view.ViewCompat.
package androidx.core.i;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class s {
    /** getTranslationX */
    public static float k(View view) {
        return ViewCompat.getTranslationX(view);
    }

    /** getTranslationY */
    public static float l(View view) {
        return ViewCompat.getTranslationY(view);
    }
}
