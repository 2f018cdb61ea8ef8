// Replacement of the short name androidx.i.a.c (palette targets), handing on to
// androidx.palette.graphics.Target.
package androidx.i.a;

import androidx.palette.graphics.Target;

public final class c {
    public static final c d = new c(Target.LIGHT_MUTED);
    public static final c e = new c(Target.MUTED);

    final Target target;

    private c(Target target) {
        this.target = target;
    }
}
