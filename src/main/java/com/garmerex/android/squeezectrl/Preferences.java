/*
 * Builds the settings screen from the header resource and swaps the framework's header adapter for
 * PreferenceHeaderAdapter, so that clicks on disabled headers can be ignored. Only the Section
 * fragment may be opened, and it loads the preference XML named in its arguments. While headers
 * show, a preference listener sets the result for server settings and broadcasts orientation
 * changes to the app's screens.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.adapter.PreferenceHeaderAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings: its sections as headers (PreferenceHeaderAdapter greys out, and this screen won't
 * open, a section locked by its lock*Prefs setting), each section one preference file. A change
 * of a server setting returns 12345, on which MainActivity connects again; a change of the
 * orientation settings is told to the open screens.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A change to any of these keys makes the screen return the reconnect result.
     */
    private static final List<String> SERVER_KEYS = Arrays.asList("useLocal", "serverAddress", "useMySB");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header list, which stays open under a section, follows the changes.
        if (hasHeaders())
            getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reads the preferences through PreferenceHelper, the same store ServerManager reads.
     */
    private SharedPreferences getSharedPreferences() {
        return com.garmerex.android.preference.PreferenceHelper.getPreferences(this);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Single-pane section screens, and a null adapter, pass through unchanged.
        if (adapter == null || !hasHeaders()) {
            super.setListAdapter(adapter);
            return;
        }
        // Copies the framework's Header items so PreferenceHeaderAdapter can wrap the same list.
        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            headers.add((Header) adapter.getItem(i));
        }
        super.setListAdapter(new PreferenceHeaderAdapter(this, headers, false));
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The cast holds because setListAdapter installed a PreferenceHeaderAdapter whenever
        // headers show; a click on a disabled header is dropped.
        if (((PreferenceHeaderAdapter) getListAdapter()).isHeaderEnabled(position)) {
            super.onHeaderClick(header, position);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than Section is refused.
        return Section.class.getName().equals(fragmentName);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SERVER_KEYS.contains(key)) {
            // The result is kept until the screen finishes; several server changes still give the
            // same code.
            setResult(12345);
        } else if ("orientation".equals(key) || "lockImageOrientation".equals(key)) {
            // Each of the two keys maps to its own action, sent with the server-manager category
            // that the screens filter on.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("orientation".equals(key)
                    ? "com.garmerex.android.squeezectrl.ORIENTATION_CHANGE"
                    : "com.garmerex.android.squeezectrl.IMAGE_ORIENTATION_LOCK_CHANGE")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
        }
    }

    @Override
    protected void onDestroy() {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * One section: the preference file named by the header's "resource" extra.
     */
    public static class Section extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Turns the "resource" name into an xml resource id at runtime; the header must name a
            // file under res/xml.
            addPreferencesFromResource(getResources().getIdentifier(getArguments().getString("resource"),
                    "xml", getActivity().getPackageName()));
        }
    }
}
