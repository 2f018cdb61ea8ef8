/*
 * Stores a ListPreference's chosen entry value as an int and reads the int back as decimal text,
 * so the list can match it to an entry.
 */
package com.garmerex.android.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list setting stored as an int, for the settings the code reads with getInt. The entry values
 * are the ints as text. Without a stored value or default nothing is written, so a setting that
 * falls back to another one (a portrait view type to its landscape one) keeps doing so.
 */
@SuppressWarnings("deprecation")
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // A null value writes nothing and returns false; any other value must parse as a decimal
        // int, or parseInt throws.
        return value != null && persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The key is checked first, so the 0 fallback of getPersistedInt is never returned.
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }
}
