// Stand-in for the Cast SDK's CastMediaControlIntent (Google Play services cannot be had here):
// the media route category of the routes that can run the given receiver application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
