// Stand-in for Google Play services' ConnectionResult under its short name
// com.google.android.gms.common.a_2 (Google Play services cannot be had here).
package com.google.android.gms.common;

public final class a_2 {
}
