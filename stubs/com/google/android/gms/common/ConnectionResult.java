// Stand-in for Google Play services' ConnectionResult (Google Play services cannot be had here).
package com.google.android.gms.common;

/**
 * Carries no error code or resolution, unlike Google Play services' ConnectionResult.
 */
public final class ConnectionResult {
}
