// Stand-in for the Cast SDK's CastDevice (Google Play services cannot be had here): a device is
// made only from the extras of a chosen route, so none exists unless a test hands one over.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    public final String name;

    private CastDevice(String name) {
        this.name = name;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        // Any non-null bundle gives a device, with a null name if the extras hold none, unlike the
        // Cast SDK, which gives null when no device is stored.
        return extras == null ? null : new CastDevice(extras.getString("name"));
    }
}
