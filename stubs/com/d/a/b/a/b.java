// Replacement of the short name com.d.a.b.a.b (why a load failed), handing on to Universal Image
// Loader's com.nostra13.universalimageloader.core.assist.FailReason.
package com.d.a.b.a;

import com.nostra13.universalimageloader.core.assist.FailReason;

public class b extends FailReason {
    /** the cause */
    public final Throwable a;

    public b(FailReason reason) {
        super(reason.getType(), reason.getCause());
        a = reason.getCause();
    }
}
