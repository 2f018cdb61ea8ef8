package com.garmerex.android.squeezectrl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings: the six preference files (the ones BaseApp takes defaults from) on one screen.
 * A change of a server setting returns 12345, on which MainActivity connects again.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Set<String> serverKeys = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.general_preferences);
        addPreferencesFromResource(R.xml.display_preferences);
        addPreferencesFromResource(R.xml.control_preferences);
        int first = getPreferenceScreen().getPreferenceCount();
        addPreferencesFromResource(R.xml.server_preferences);
        for (int i = first; i < getPreferenceScreen().getPreferenceCount(); i++) {
            collectKeys(getPreferenceScreen().getPreference(i));
        }
        addPreferencesFromResource(R.xml.download_preferences);
        addPreferencesFromResource(R.xml.widget_preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void collectKeys(Preference preference) {
        serverKeys.add(preference.getKey());
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                collectKeys(group.getPreference(i));
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (serverKeys.contains(key)) {
            setResult(12345);
        }
    }

    @Override
    protected void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
