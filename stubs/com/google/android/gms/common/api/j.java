// Stand-in for Google Play services' Result under its short name com.google.android.gms.common.api.j.
package com.google.android.gms.common.api;

public interface j {
}
