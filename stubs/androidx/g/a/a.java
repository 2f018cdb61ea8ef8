// Replacement of the short name androidx.g.a.a, the local broadcast manager under its second short
// name: an androidx.g.a.a_2, handing on to the same
// androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance.
package androidx.g.a;

import android.content.Context;

public class a extends a_2 {
    a(Context context) {
        super(context);
    }

    /** getInstance */
    public static a a(Context context) {
        return new a(context);
    }
}
