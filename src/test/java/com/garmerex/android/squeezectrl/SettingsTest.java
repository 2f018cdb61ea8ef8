/*
 * Drives the settings screen through the app harness under Robolectric. openSettings launches the
 * app, waits for the home menu and opens the Preferences activity. openSection and backToSections
 * then move between the list of sections and one section, and each waits on visible text before it
 * returns. The tests rely on that order, because preferencesOf only finds a section's preferences
 * once its fragment is shown. The default shared preferences are the common state: tests seed them
 * before launch or read them after a screen action. dockAndChargeConditions calls SqueezeUtils
 * directly, with no harness.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garmerex.android.preference.IntListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The settings screen: its sections, their locks, and the int settings the code reads with getInt. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
    /**
     * Kept index by index with FIRST, so openSection(SECTIONS.get(s), FIRST.get(s)) waits for a
     * setting that only section s shows; index 4, "Tablet", is the section without a lock.
     */
    private static final List<String> SECTIONS = Arrays.asList("General", "Display", "Controls", "Server", "Tablet",
            "Downloads", "Notification", "Dock and charging", "Chromecast");
    /** The first setting of each section. */
    private static final List<String> FIRST = Arrays.asList("Connect on start", "Hide track info", "Hide volume controls",
            "Use servers on the local network", "Keep a view per orientation", "Start downloads at once",
            "Show progress in the notification", "Keep the screen on", "Show progress on the cast screen");

    /**
     * Returns the Preferences controller so that callers can press back on that activity later;
     * "General" is waited for as the title that proves the list of sections is up.
     */
    private static ActivityController<Preferences> openSettings(AppHarness app) throws InterruptedException {
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music"));
        app.chooseMenuItem(R.id.preferences);
        ActivityController<Preferences> settings = app.openStarted(Preferences.class);
        app.waitFor("the sections", () -> app.shows("General"));
        return settings;
    }

    /**
     * The wait is on a setting inside the section, not on its title, because the title also shows
     * in the list of sections and would satisfy the wait at once.
     */
    private static void openSection(AppHarness app, String name, String showing) throws InterruptedException {
        app.scrollTo(name);
        app.press(name);
        app.waitFor("the section " + name, () -> app.shows(showing));
    }

    /** Back from a section to the list of sections. */
    private static void backToSections(AppHarness app, ActivityController<Preferences> settings) throws InterruptedException {
        // Going back pops the open section; the wait accepts any section title, since which titles
        // are on screen depends on how far the list was scrolled.
        settings.get().onBackPressed();
        app.waitFor("the sections", () -> SECTIONS.stream().anyMatch(app::shows));
    }

    @Test
    public void sectionsOpenAndTheAppFollowsTheOrientationAndAControlSetting() throws Exception {
        // The two nulls leave the server without a login, unlike the login test in StartTest,
        // which passes a user and password here.
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            ActivityController<Preferences> settings = openSettings(app);
            // Reaches every section title in the list before opening any.
            for (String section : SECTIONS) app.scrollTo(section);
            openSection(app, "General", "Connect on start");
            app.scrollTo("Screen orientation");
            // A fresh install shows "Unlocked", which matches the code default of -1 for
            // orientation in the other test's table.
            assertTrue(app.shows("Unlocked"));
            app.press("Screen orientation");
            app.waitFor("the choices", () -> app.shows("Reverse landscape"));
            app.press("Landscape");
            // The choice is made once "Reverse landscape" is gone, which means the dialog has
            // closed, while "Landscape" still shows as the setting's summary.
            app.waitFor("the choice", () -> !app.shows("Reverse landscape") && app.shows("Landscape"));
            backToSections(app, settings);
            openSection(app, "Controls", "Hide volume controls");
            app.press("Hide volume controls");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
            // The wait is on the stored boolean, not on the checkbox, because the main activity
            // reads the stored value when it comes back.
            app.waitFor("the tick", () -> prefs.getBoolean("hideVolume", false));
            backToSections(app, settings);
            // Leaves Preferences for the main activity, which must then pick up both changed
            // settings.
            app.back(settings);
            app.waitFor("the home menu", () -> app.shows("My Music"));
            // The orientation is stored as an int equal to the ActivityInfo constant. getInt would
            // throw ClassCastException on a stored string, so this read also checks the type.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, prefs.getInt("orientation", -1));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
            // The hidden volume control shows in the main activity's footer: the volume-up button
            // is not shown.
            assertFalse(app.activity.findViewById(R.id.footer_volup).isShown());
        }
    }

    /**
     * Gathers from every PreferenceFragment of the activity, so the list of sections and an open
     * section are both searched; the groups themselves are included too.
     */
    private static List<Preference> preferencesOf(ActivityController<Preferences> settings) {
        List<Preference> found = new ArrayList<>();
        for (Fragment f : settings.get().getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) collect(((PreferenceFragment) f).getPreferenceScreen(), found);
        return found;
    }

    /**
     * Depth first: a group is added before its children, so every nested preference ends up in
     * found.
     */
    private static void collect(Preference p, List<Preference> found) {
        found.add(p);
        if (p instanceof PreferenceGroup)
            for (int i = 0; i < ((PreferenceGroup) p).getPreferenceCount(); i++) collect(((PreferenceGroup) p).getPreference(i), found);
    }

    /**
     * Shown on fresh settings, each int setting stores the code's own default as an int (or nothing,
     * where the code falls back to another setting), and each of its choices goes back and forth as
     * an int that getInt reads.
     */
    @Test
    public void intSettingsStoreTheCodesDefaultsAndTheirChoicesAsInts() throws Exception {
        // Key and the default the code reads with when nothing is stored. Keys ending in
        // "Portrait" are left out on purpose, because the code falls back to another setting for
        // them.
        Map<String, Integer> codeDefaults = new HashMap<>();
        for (Object[] d : new Object[][]{{"orientation", -1}, {"nowPlayingTrackInfoType", 0}, {"playlistTrackInfoType", 0},
                {"seekRewTime", 0}, {"seekFwdTime", 0}, {"trackChangeFlickMode", 1}, {"defaultMaxNetworkDelay", 20000},
                {"tabletViewTypeNormal", 0}, {"tabletViewTypeDocked", 1}, {"tabletViewTypeCarDocked", 1},
                {"tabletViewTypeCharging", 0}, {"stayAwake", 0}, {"dockViewExitTimeout", 30000},
                {"castShowAudioInfo", 0}, {"castSaverDelay", 10}})
            codeDefaults.put((String) d[0], (Integer) d[1]);
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            ActivityController<Preferences> settings = openSettings(app);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
            List<String> seen = new ArrayList<>();
            // Each section is opened, checked, closed and opened again before the next one, so
            // only that section's fragment adds int lists.
            for (int s = 0; s < SECTIONS.size(); s++) {
                openSection(app, SECTIONS.get(s), FIRST.get(s));
                // Holds the value last set per key, which the list must show after the section is
                // built again.
                Map<String, String> last = new HashMap<>();
                for (Preference p : preferencesOf(settings)) {
                    if (!(p instanceof IntListPreference)) continue;
                    IntListPreference list = (IntListPreference) p;
                    String key = list.getKey();
                    seen.add(key);
                    // An unset key reads as Integer.MIN_VALUE, so a missing default fails. A key
                    // absent from codeDefaults gives an expected null and fails as well. For
                    // example, orientation must read back -1.
                    if (key.endsWith("Portrait")) assertFalse(key, prefs.contains(key));
                    else assertEquals(key, codeDefaults.get(key), (Integer) prefs.getInt(key, Integer.MIN_VALUE));
                    // Every entry value is set in turn, and the stored int must equal its parse:
                    // an entry "20000" must read back as 20000 through getInt. The last entry set
                    // is the one left stored.
                    for (CharSequence value : list.getEntryValues()) {
                        list.setValue(value.toString());
                        assertEquals(key, Integer.parseInt(value.toString()), prefs.getInt(key, Integer.MIN_VALUE));
                        last.put(key, value.toString());
                    }
                }
                // the dock conditions' default set means the desk dock, as the code's null does
                for (String key : new String[]{"phoneDockedViewMode", "saveViewMode"})
                    if (prefs.contains(key)) assertEquals(1, SqueezeUtils.parseFlags(prefs.getStringSet(key, null)));
                backToSections(app, settings);
                // shown again, each reads its stored int back
                openSection(app, SECTIONS.get(s), FIRST.get(s));
                for (Preference p : preferencesOf(settings))
                    if (p instanceof IntListPreference) assertEquals(p.getKey(), last.get(p.getKey()), ((IntListPreference) p).getValue());
                backToSections(app, settings);
            }
            // All 15 keys with a code default must have been met somewhere in the sections.
            assertTrue(seen.toString(), seen.containsAll(codeDefaults.keySet()));
            // 15 + 4 = 19: only the Portrait keys get past the check without a code default, so
            // exactly four of them are allowed. A key listed in two sections would also raise the
            // count.
            assertEquals(seen.toString(), codeDefaults.size() + 4, seen.size());
        }
    }

    /** An upgrade from a version before 168: the view modes become sets and the network delay text an int. */
    @Test
    public void anUpgradeFromAnOldVersionConvertsTheViewModesAndTheNetworkDelay() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
            // An old-style store: the view mode as an int and the delay as a string, with version
            // 150 below 168. apply() updates the in-memory map at once, so the launch sees these
            // values.
            prefs.edit().putInt("version", 150).putInt("saveViewMode", 3).putString("defaultMaxNetworkDelay", "30000").apply();
            // The static field is what the update note reports, hence "version 200" in the text
            // waited for below.
            SqueezeCtrl.appVersionCode = 200; // the version installed over it
            app.launch();
            app.waitFor("the update's note", () -> app.shows("The app has been updated to version 200. See Help for how to use it."));
            app.press("OK");
            app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
            // Stored int 3 must come back as a set that parses to 7. getStringSet would throw on a
            // leftover int, so the read also proves the type changed.
            assertEquals(7, SqueezeUtils.parseFlags(prefs.getStringSet("saveViewMode", null)));
            // getInt likewise fails if the delay is still the string "30000".
            assertEquals(30000, prefs.getInt("defaultMaxNetworkDelay", 0));
        }
    }

    /** A section locked by its lock*Prefs setting shows greyed and doesn't open; position 4 has no lock. */
    @Test
    public void lockedSectionsShowGreyedAndDontOpen() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            SharedPreferences.Editor locks = PreferenceManager.getDefaultSharedPreferences(app.app).edit();
            // The lock names are not the section titles ("Control", "Download", "DockCharge"…),
            // and nine locks are set; only General is then unlocked again.
            for (String lock : new String[]{"General", "Display", "Control", "Server", "Download", "Widget",
                    "DockCharge", "Chromecast", "AndroidWear"})
                locks.putBoolean("lock" + lock + "Prefs", true);
            locks.putBoolean("lockGeneralPrefs", false).apply();
            ActivityController<Preferences> settings = openSettings(app);
            // Titles drawn in primary_text_dark count as enabled; any other colour counts as
            // greyed.
            int enabled = app.app.getResources().getColor(android.R.color.primary_text_dark, null);
            for (String section : SECTIONS) {
                app.scrollTo(section);
                TextView title = titleView(settings, section);
                // Only General, unlocked again, and Tablet, with no lock, may have the enabled
                // colour.
                assertEquals(section, section.equals("General") || section.equals("Tablet"), title.getCurrentTextColor() == enabled);
            }
            app.scrollTo("Display");
            app.press("Display");
            // A fixed idle count stands in for waitFor, because the press is meant to change
            // nothing and waiting for an absence would pass at once.
            for (int i = 0; i < 20; i++) app.idle();
            assertFalse(app.shows("Hide track info"));
            assertTrue(app.shows("Display"));
            // Tablet opens despite all the locks.
            openSection(app, "Tablet", "Keep a view per orientation");
            backToSections(app, settings);
            app.scrollTo("General");
            // The unlocked General section still opens after the locked press.
            openSection(app, "General", "Connect on start");
        }
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches text that merely contains the given text, ignoring case, so the
     * loop keeps only a TextView whose text is exactly the title. Without one it throws.
     */
    private static TextView titleView(ActivityController<Preferences> settings, String text) {
        ArrayList<android.view.View> views = new ArrayList<>();
        settings.get().getWindow().getDecorView().findViewsWithText(views, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : views)
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        throw new AssertionError("no " + text);
    }

    /**
     * The dock view and wake conditions: a desk dock (1), a car dock (2), charging by AC or USB
     * (4); wireless charging counts as both docks unless wirelessChargeAsDock is off, and then as
     * charging. The screen stays on for stayAwake 4 always, 1 when docked, 2 when charging and not
     * docked, and not while the player is off unless stayAwakeWhenPlayerOff.
     */
    @Test
    public void dockAndChargeConditions() {
        // No harness here: a bare Activity built by Robolectric only carries the window flags that
        // applyWakeFlags sets.
        android.app.Application context = org.robolectric.RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // mode type, plugged, wirelessChargeAsDock, then for flags 1, 2, 4: stays in the dock view;
        // then for stayAwake 1, 2, 3, 4 with the player on: the screen is kept on
        Object[][] cases = {
                {android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 0, true, "---", "---+"},
                {android.content.res.Configuration.UI_MODE_TYPE_DESK, 0, true, "+--", "+-++"},
                {android.content.res.Configuration.UI_MODE_TYPE_CAR, 0, true, "-+-", "+-++"},
                {android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 1, true, "--+", "-+++"},
                {android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 2, true, "--+", "-+++"},
                {android.content.res.Configuration.UI_MODE_TYPE_DESK, 2, true, "+-+", "+-++"},
                {android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 4, true, "++-", "+-++"},
                {android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 4, false, "--+", "-+++"}};
        for (Object[] c : cases) {
            // The shadow sets the UI mode type that the code sees for desk and car docks.
            org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.UiModeManager.class)).setCurrentModeType((Integer) c[0]);
            // A sticky broadcast stays available after it is sent, so a later read of the battery
            // state gets this plugged value.
            context.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", (Integer) c[1]));
            // stayAwakeWhenPlayerOff is off, so applying with the player off must always clear the
            // flag.
            prefs.edit().putBoolean("wirelessChargeAsDock", (Boolean) c[2]).putBoolean("stayAwakeWhenPlayerOff", false).apply();
            StringBuilder dock = new StringBuilder(), awake = new StringBuilder();
            for (int flags : new int[]{1, 2, 4}) dock.append(SqueezeUtils.shouldStayAwake(context, prefs, flags) ? '+' : '-');
            for (int mode = 1; mode <= 4; mode++) {
                // Each mode is applied with the player on, and then off; the off call also clears
                // the flag before the next mode is tried.
                SqueezeUtils.applyWakeFlags(activity, prefs, mode, true);
                boolean on = (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                awake.append(on ? '+' : '-');
                SqueezeUtils.applyWakeFlags(activity, prefs, mode, false);
                assertFalse("player off", (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            }
            // The row itself goes in the message, so a failure names the case; expected and actual
            // are compared as one "dock awake" string.
            assertEquals(Arrays.toString(c), c[3] + " " + c[4], dock + " " + awake);
        }
        // the code's default (no set stored) means the desk dock
        assertEquals(1, SqueezeUtils.parseFlags(null));
    }
}
