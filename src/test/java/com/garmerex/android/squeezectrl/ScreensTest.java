/*
 * Drives the options-menu screens of the running app end to end against the harness's server. Each
 * test launches an AppHarness, waits for the home menu, then acts through menu items, presses and
 * synthetic touch events sent to real windows. The touch helpers start from a view's centre in
 * window coordinates, so a view must be laid out before it is dragged, tapped or long-pressed.
 * Some tests close one harness and open a second to show that a choice survives a restart, so
 * settings written in the first try block are read by the second.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The screens of the options menu: edit home, players, help and about, backgrounds, image viewer, dock. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Waits for both "My Music" and "Radio" so later steps find the home menu filled, not just the
     * activity created; the same harness is returned so it can open a try-with-resources.
     */
    private static AppHarness started(AppHarness app) throws InterruptedException {
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Radio"));
        return app;
    }

    /** The shown view with this text in the activity's window. */
    private static View viewWithText(Activity activity, String text) {
        return viewWithText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Collects every view whose text contains the string, then keeps the first one that is shown
     * and whose text matches exactly, so hidden copies and longer texts holding the string are
     * skipped; the cast assumes each found view is a TextView.
     */
    static View viewWithText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views)
            if (v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no " + text);
    }

    /** Drags the view by dy pixels with real touch events on its window, in steps. */
    private static void drag(AppHarness app, Activity activity, View handle, float dy) {
        // The handle's centre is taken in window coordinates because the events go to the decor
        // view, not to the handle.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // a layout after each step but no frames: the list's scroll-while-dragging runnable would
        // repeat within one
        for (int i = 1; i <= 20; i++) {
            // Each of the 20 moves goes dy/20 further, 20 ms apart; with dy = -150 the finger is
            // at y - 7.5, then y - 15, and so on up to y - 150 at the last move.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
            // Measuring and laying out at the window's current size lets the list place the
            // dragged row and its neighbours before the next move is judged.
            window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
            window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
        }
        // The up lands at the full offset, 500 ms after the down, so the row is dropped where the
        // last move left it.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        app.idle();
    }

    /** The home menu's texts in the order shown. */
    private static List<String> homeOrder(AppHarness app) {
        // The screen texts are copied before retainAll so the harness's list is left alone; the
        // result keeps the screen's order and drops everything but the four home items.
        List<String> texts = new ArrayList<>(app.screenTexts());
        texts.retainAll(List.of("My Music", "Favorites", "Radio", "My Apps"));
        return texts;
    }

    @Test
    public void editHomeMovesAnItemAndTicksTheOneThatOpensAtStart() throws Exception {
        // The first harness edits and saves the home menu; the second starts fresh to check that
        // the ticked item is what opens at launch.
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            assertEquals(List.of("My Music", "Favorites", "Radio", "My Apps"), homeOrder(app));
            app.chooseMenuItem(R.id.edit_home);
            ActivityController<EditHomeActivity> edit = app.openStarted(EditHomeActivity.class);
            app.waitFor("the items", () -> app.shows("Radio"));
            // The text's parent is the row, in which the drag handle and the sort item are looked
            // up below.
            View radio = (View) viewWithText(edit.get(), "Radio").getParent();
            // Dragging up by one and a half rows moves Radio from third to second place: My Music,
            // Favorites, Radio, My Apps becomes My Music, Radio, Favorites, My Apps, as checked
            // after going back.
            drag(app, edit.get(), radio.findViewById(R.id.drag_handle), -1.5f * radio.getHeight());
            app.press("Radio");
            app.waitFor("the tick", () -> radio.findViewById(R.id.home_sort_item).isActivated());
            app.back(edit);
            app.waitFor("the new order", () -> homeOrder(app).equals(List.of("My Music", "Radio", "Favorites", "My Apps")));
        }
        // Not started(): this launch is expected to show the radio list rather than the home menu,
        // so it waits for the stations instead.
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("radio opened at start", () -> app.shows("Rock Radio") && app.shows("Jazz Radio"));
        }
    }

    /** A long press with real touch events on the shown view with this text, in the top-most window that has it. */
    private static void longPress(AppHarness app, Activity activity, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper is idled forty times between down and up so the press lasts long enough
        // to count as long; the up's time is read afresh for the same reason.
        for (int i = 0; i < 40; i++) app.idle();
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    /**
     * The id the server knows the kitchen player by, used to send it commands and to read its
     * power state.
     */
    private static final String KITCHEN = "02:00:00:00:00:02";

    @Test
    public void playerManagerShowsThePlayersFollowingTheServerSwitchesPowerAndSelects() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.chooseMenuItem(R.id.player_manager);
            ActivityController<PlayerManager> manager = app.openStarted(PlayerManager.class);
            app.waitFor("both players", () -> app.shows("Living Room (current)\nStopped") && app.shows("Kitchen\nStopped"));
            // changed on the server by another controller
            app.server.command(KITCHEN, "playlistcontrol", "cmd:load", "album_id:1");
            app.waitFor("the kitchen playing", () -> app.shows("Kitchen\nPlaying Zero Crossing"));
            // Pressing a player's row switches its power: playing goes off, and off comes back
            // paused; both the row text and the server's power flag are checked.
            app.press("Kitchen\nPlaying Zero Crossing");
            app.waitFor("the kitchen off", () -> app.shows("Kitchen\nOff") && !app.server.player(KITCHEN).power);
            app.press("Kitchen\nOff");
            app.waitFor("the kitchen on", () -> app.shows("Kitchen\nPaused Zero Crossing") && app.server.player(KITCHEN).power);
            // A long press selects the player and finishes the manager, which the next assert
            // checks before going back.
            longPress(app, manager.get(), viewWithText(manager.get(), "Kitchen\nPaused Zero Crossing"));
            assertTrue(manager.get().isFinishing());
            app.back(manager);
            // The home screen must then name only Kitchen, and the server must have seen an
            // unsubscribe of the kitchen's altplayerstatus, so the selection reached the
            // connection.
            app.waitFor("the kitchen selected", () -> app.shows("Kitchen") && !app.shows("Living Room")
                    && app.server.seen.toString().contains("unsubscribe /slim/altplayerstatus/" + KITCHEN));
        }
    }

    /** The colour in the middle of the background, and the darkening over it (0-100). */
    private static String background(Activity activity) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) activity.findViewById(R.id.background)).getDrawable();
        // "none" while no bitmap is set, so the waits keep polling until one appears.
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) return "none";
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        // The pixel's alpha byte is masked off and the colour is printed as six hex digits,
        // followed by the screen view's alpha times 100, rounded; an alpha of 0.4 gives the suffix
        // 40 that the default expects.
        return String.format("%06x %d", b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF,
                Math.round(activity.findViewById(R.id.screen).getAlpha() * 100));
    }

    /** Taps the darkening bar of the background dialog at three quarters; returns the level it took. */
    private static int tapDarkness(AppHarness app) {
        // The dialog is found by its fragment tag, and its own window gets the touches, since it
        // lies over the activity.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment)
                app.activity.getSupportFragmentManager().findFragmentByTag("bg_selector");
        View window = dialog.getDialog().getWindow().getDecorView();
        android.widget.SeekBar bar = find(window, android.widget.SeekBar.class);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Three quarters of the track between the paddings: with a width of 400 and padding of 20
        // on each side, x is 20 + 0.75 × 360 = 290 past the bar's left edge.
        float x = at[0] + bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
        return bar.getProgress();
    }

    /**
     * Depth-first with children in order, returning the first view of the type (v itself
     * included), or null; a null at the SeekBar lookup would fail on the next line.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Native graphics mode gives bitmaps real pixels, which background() reads.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void defaultAndPlayerBackgroundsWithTheirDarknessShowAndStayAfterARestart() throws Exception {
        // Holds the first run's final background string so the second run can compare against it.
        String player;
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.waitFor("the default background", () -> background(app.activity).equals("263238 40"));
            app.chooseMenuItem(R.id.default_bg);
            app.waitFor("the backgrounds", () -> app.shows("Background 3"));
            app.press("Background 2");
            app.waitFor("its preview", () -> background(app.activity).startsWith("1a3a6b"));
            int darkness = tapDarkness(app);
            // The range allows for how the bar turns the three-quarter tap into a level, while
            // still telling it apart from the default 40.
            assertTrue(String.valueOf(darkness), darkness > 60 && darkness < 90);
            app.press("OK");
            app.waitFor("the new default", () -> background(app.activity).equals("1a3a6b " + darkness));
            app.press("Living Room");
            app.waitFor("the players", () -> app.shows("Select player background"));
            app.press("Select player background");
            app.waitFor("the player's backgrounds", () -> app.shows("Default") && app.shows("Background 3"));
            app.press("Background 3");
            app.waitFor("its preview", () -> background(app.activity).startsWith("1b5e20"));
            app.press("OK");
            // The player's background keeps the darkness chosen for the default.
            app.waitFor("the player's background", () -> background(app.activity).equals("1b5e20 " + darkness));
            player = background(app.activity);
        }
        // A second launch on the same stored settings must show the player's background again.
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.waitFor("the player's background after a restart", () -> background(app.activity).equals(player));
        }
    }

    @Test
    public void helpAndAboutShowTheirText() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.chooseMenuItem(R.id.help);
            ActivityController<HelpActivity> help = app.openStarted(HelpActivity.class);
            // Takes the help text that starts with "Connect:"; orElse("") makes a missing text
            // fail on the first control's name rather than on a null.
            String text = app.screenTexts().stream().filter(t -> t.startsWith("Connect:")).findFirst().orElse("");
            // it names the controls as the screens show them
            for (String control : new String[]{"Connect", "Settings", "Players", "Now Playing", "Select background",
                    "Select player background"})
                assertTrue(control, text.contains(control));
            app.back(help);
            app.chooseMenuItem(R.id.about);
            // The about text ends with the app's version code, so the check follows it.
            app.waitFor("about", () -> app.shows("Remote control for a music server and its players.\nVersion "
                    + SqueezeCtrl.appVersionCode));
        }
    }

    /** Real touch events on the activity's window: from (x, y) by dx in steps of 10 ms; dx 0 is a tap. */
    private static void touch(AppHarness app, Activity activity, View v, float dx) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // With dx 0 no moves are sent, and down plus up make a tap; otherwise five moves go dx/5
        // further each, 10 ms apart, so dx = -240 reaches x - 48, x - 96 and so on up to x - 240.
        for (int i = 1; dx != 0 && i <= 5; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        // The up comes at t + 60, after the last move at t + 50, at the full offset.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        app.idle();
    }

    @Test
    public void anArtworkListOpensInTheImageViewerPagesAndATapTogglesTheCaption() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            // Loads the album on the first player through the server so a song is playing before
            // the playlist is opened.
            app.server.command("02:00:00:00:00:01", "playlistcontrol", "cmd:load", "album_id:1");
            app.waitFor("the song", () -> app.shows("Zero Crossing"));
            app.chooseMenuItem(R.id.now_playing);
            app.chooseMenuItem(R.id.now_playing);
            // Waits until the playlist and the parent of its Header Sync row are shown, so the
            // rows are laid out before one is touched.
            app.waitFor("the playlist", () -> app.activity.findViewById(R.id.playlist_fragment).isShown()
                    && ((View) viewWithText(app.activity, "Header Sync").getParent()).isShown());
            // the menu button of the song's row in the playlist
            View row = viewWithText(app.activity.findViewById(R.id.playlist_fragment), "Zero Crossing");
            while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
            touch(app, app.activity, row.findViewById(R.id.image_button), 0);
            app.waitFor("the song's menu", () -> app.shows("Album covers of the artist"));
            app.press("Album covers of the artist");
            app.waitFor("the viewer", () -> app.activity.findViewById(R.id.caption_box) != null
                    && ((TextView) app.activity.findViewById(R.id.caption_box)).getText().toString().equals("Null Samples")
                    && app.activity.findViewById(R.id.caption_box).isShown());
            // The viewer must have asked the server for the artworks from 0, up to 200.
            assertTrue(app.seenSince(0).contains("artworks 0 200"));
            View pager = app.activity.findViewById(R.id.view_pager);
            // A swipe left by half the pager's width turns to the next page.
            touch(app, app.activity, pager, -pager.getWidth() / 2f);
            TextView shown = app.activity.findViewById(R.id.caption_box);
            // the pager settles as it is drawn, which the screen does each frame
            app.waitFor("the next page", () -> {
                pager.computeScroll();
                // A scroll of exactly one width means the second page has settled, not just
                // started.
                return shown.getText().toString().equals("Silent Signals") && pager.getScrollX() == pager.getWidth();
            });
            // A tap on the pager hides the caption and the action bar; the second tap shows them
            // again.
            touch(app, app.activity, pager, 0);
            app.waitFor("the caption and controls hidden", () -> shown.getAlpha() == 0
                    && !app.activity.getSupportActionBar().isShowing());
            touch(app, app.activity, pager, 0);
            app.waitFor("them shown again", () -> shown.getAlpha() == 1 && app.activity.getSupportActionBar().isShowing());
        }
    }

    @Test
    public void theOrientationLocksAndUnlocks() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            // The first round starts unlocked, so the menu offers to lock and selecting it asks
            // for portrait; the second round starts locked, offers to unlock and sets -1. The menu
            // is rebuilt each round so its title shows the current state.
            for (int locked : new int[]{android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, -1}) {
                android.view.Menu menu = new org.robolectric.fakes.RoboMenu(app.activity);
                app.activity.getMenuInflater().inflate(R.menu.main_menu, menu);
                app.activity.onPrepareOptionsMenu(menu);
                assertEquals(locked == -1 ? "Unlock orientation" : "Lock orientation", menu.findItem(R.id.orientation).getTitle());
                assertTrue("handled", app.activity.onOptionsItemSelected(menu.findItem(R.id.orientation)));
                assertEquals(locked, app.activity.getRequestedOrientation());
                // The stored orientation must match the requested one; -2 as the default tells a
                // missing key apart from -1.
                assertEquals(locked, android.preference.PreferenceManager.getDefaultSharedPreferences(app.app).getInt("orientation", -2));
            }
        }
    }

    /** The activity now shown (a recreate makes a new one). */
    private static Activity current(AppHarness app) {
        // Callers ask again after each step instead of keeping an activity, since any step may
        // have replaced it.
        return app.controller.get();
    }

    private static void dock(AppHarness app, int mode, int state) {
        // The UI mode is set on the shadow before the dock broadcast, so the app sees both the new
        // mode and the dock state when it handles the event.
        shadowOf(app.app.getSystemService(android.app.UiModeManager.class)).setCurrentModeType(mode);
        app.app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_DOCK_EVENT)
                .putExtra(android.content.Intent.EXTRA_DOCK_STATE, state));
        app.idle();
    }

    private static boolean keptOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void theDockViewShowsWhenDockedAndTheScreenStaysOnWhilePlayingAsTheSettingsSay() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app.app);
            // apply() updates the in-memory preferences at once, so the app's later reads see
            // these values.
            prefs.edit().putInt("stayAwake", 1).putBoolean("stayAwakeWhenPlayerOff", false).apply();
            assertFalse(keptOn(current(app)));
            dock(app, android.content.res.Configuration.UI_MODE_TYPE_DESK, android.content.Intent.EXTRA_DOCK_STATE_DESK);
            // The dock view has no view_holder but does have the background, and being docked
            // while playing keeps the screen on.
            app.waitFor("the dock view", () -> current(app).findViewById(R.id.view_holder) == null
                    && current(app).findViewById(R.id.background) != null && keptOn(current(app)));
            // Switching the player off through the server must let the screen go, and switching it
            // on must keep the screen on again.
            app.server.command("02:00:00:00:00:01", "power", "0");
            app.waitFor("the screen let go while the player is off", () -> !keptOn(current(app)));
            app.server.command("02:00:00:00:00:01", "power", "1");
            app.waitFor("the screen kept on again", () -> keptOn(current(app)));
            // a tap leaves the dock view, which comes back after a while without a touch
            View window = current(app).getWindow().getDecorView();
            long t = SystemClock.uptimeMillis(); // near the top, off the connect button
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            app.waitFor("the normal view while docked", () -> current(app).findViewById(R.id.view_holder) != null);
            // Idles the main looper for the configured exit timeout, the time without a touch
            // after which the dock view returns.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                    app.app.getResources().getInteger(R.integer.defaultDockViewExitTimeout)));
            app.waitFor("the dock view again", () -> current(app).findViewById(R.id.view_holder) == null);
            // Undocking brings back the normal view and lets the screen go.
            dock(app, android.content.res.Configuration.UI_MODE_TYPE_NORMAL, android.content.Intent.EXTRA_DOCK_STATE_UNDOCKED);
            app.waitFor("the normal view", () -> current(app).findViewById(R.id.view_holder) != null && !keptOn(current(app)));
        }
    }

    @Test
    public void thePlayerAppItemTellsItIsMissingAndAnimationsOffAreWarnedOf() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.chooseMenuItem(R.id.launch_player);
            app.waitFor("the dialog", () -> app.shows("The player app (com.garmerex.android.sbplayer) is not installed on this device."));
        }
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // The global scale is set before launch so the app finds animations off from its first
            // start.
            android.provider.Settings.Global.putFloat(app.app.getContentResolver(), "animator_duration_scale", 0f);
            app.launch();
            app.waitFor("the warning", () -> app.shows("Animations are switched off in the system settings (animator duration "
                    + "scale). The app needs them: switch them on and start it again."));
            // The app stops at the warning without starting a handshake with the server.
            assertFalse(app.server.seen.toString().contains("handshake"));
        }
    }
}
