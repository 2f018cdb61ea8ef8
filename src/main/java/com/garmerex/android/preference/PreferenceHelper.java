/*
 * Returns the default shared preferences of the given context, so every read through this helper
 * sees the same store.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: the default shared preferences, which BaseApp and SqueezeUtils also read
 * directly.
 */
public final class PreferenceHelper {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
