// Stand-in for Google Play services' ResultCallback under its short name
// com.google.android.gms.common.api.k: a(result) = onResult.
package com.google.android.gms.common.api;

public interface k {
    void a(j result);
}
