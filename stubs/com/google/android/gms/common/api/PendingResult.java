// Stand-in for Google Play services' PendingResult: the stand-in services answer at once, so the
// callback given to a() (setResultCallback) is called on the main thread with the known result.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public final class PendingResult {
    private final j result;

    public PendingResult(j result) {
        this.result = result;
    }

    public void a(final k callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
