/*
 * Robolectric tests that start the app through an AppHarness against its fake server, and check
 * when the tablet layouts appear, how their panels, album grid and backgrounds behave, and when a
 * purchase keeps tablet mode. Each test sets up billing test purchases and both preference stores
 * before launch(). It then polls with waitFor until the screen or the server's request log
 * matches. Purchase state lives in the "private_data" preferences reached through state(), while
 * view and background settings live in the default preferences. The helpers at the end find views,
 * fake touches by sending MotionEvents to the root view, and read private listener tables by
 * reflection.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.billing.BillingHelper;
import com.garmerex.android.billing.Purchase;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import server.Library;
import server.Player;

/** Tablet mode: the purchase check, the tablet layouts and switching modes. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {
    /**
     * Robolectric qualifiers for a 1280 by 800 dp screen in landscape and the same screen turned
     * to portrait, so the tablet layout has room.
     */
    private static final String LAND = "w1280dp-h800dp-land", PORT = "w800dp-h1280dp-port";
    /**
     * Milliseconds, used to back-date lastSuccessfulTabletMode against System.currentTimeMillis().
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    // first start

    @Test
    @Config(qualifiers = LAND)
    public void firstStartUnpaidKeepsThePhoneLayoutAndConnects() throws Exception {
        // The harness is closed by try-with-resources even when a waitFor fails, as in every test
        // below.
        try (AppHarness app = started()) {
            // a refunded purchase does not count
            BillingHelper.addTestPurchase(new Purchase(app.app.getPackageName(), "tablet_mode", 1));
            // The purchase is registered before launch(), so it is already there when the start-up
            // check runs.
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            assertFalse(tablet(app));
            // 0 is the unpaid state; a confirmed purchase leaves 2, as the next test expects.
            assertEquals(0, state(app).getInt("tabletModePurchasedState", -1));
            assertFalse(state(app).getBoolean("tabletMode", false));
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void firstStartPaidShowsTheTabletLayout() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            app.launch();
            app.waitFor("the tablet home menu", () -> tablet(app) && app.shows("My Music"));
            assertEquals(2, state(app).getInt("tabletModePurchasedState", -1));
        }
    }

    // buying tablet mode

    @Test
    @Config(qualifiers = LAND)
    public void unpaidTabletModeStartsThePurchaseWhichTheStoreRefuses() throws Exception {
        try (AppHarness app = started()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            // Without a purchase, the mode-change item starts buying; the test store refuses, so
            // the layout and both stored values stay as they were.
            app.chooseMenuItem(R.id.mode_change);
            app.waitFor("the refusal", () -> app.shows("Unable to buy item"));
            assertFalse(tablet(app));
            assertFalse(state(app).getBoolean("tabletMode", false));
            assertEquals(0, state(app).getInt("tabletModePurchasedState", -1));
        }
    }

    // view type 0

    @Test
    @Config(qualifiers = PORT)
    public void portraitThreePanelsOpenAndCloseByTapAndDrag() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // Filled before launch so the playlist and now playing panels have a current track to
            // show.
            String title = queue(app);
            app.launch();
            // the menu, the playlist and now playing
            app.waitFor("the panels", () -> tablet(app) && within(app.activity.findViewById(R.id.left_panel), "My Music")
                    && within(app.activity.findViewById(R.id.middle_panel), title)
                    && within(app.activity.findViewById(R.id.right_panel), title));
            View middle = app.activity.findViewById(R.id.middle_panel), right = app.activity.findViewById(R.id.right_panel);
            // The closed offsets are read once here, and every close below must return to exactly
            // these values: now playing hides downward in Y, the playlist sideways in X.
            float closedY = right.getTranslationY(), closedX = middle.getTranslationX();
            // In portrait the closed playlist sits exactly 400 px right of its open place.
            assertTrue(closedY > 0 && closedX == 400);
            // tap() sends a down and an up at the button's centre with no moves in between.
            tap(app, app.activity.findViewById(R.id.right_button));
            app.waitFor("now playing open", () -> right.getTranslationY() == 0);
            // A 1200 px downward drag from the button over 200 ms closes now playing again.
            drag(app, app.activity.findViewById(R.id.right_button), 0, 1200);
            app.waitFor("now playing closed", () -> right.getTranslationY() == closedY);
            // a drag on now playing's own header, not its button, moves it too
            tap(app, app.activity.findViewById(R.id.right_button));
            app.waitFor("now playing open again", () -> right.getTranslationY() == 0);
            drag(app, app.activity.findViewById(R.id.now_playing_suffix), 0, 1200);
            app.waitFor("now playing closed by its header", () -> right.getTranslationY() == closedY);
            tap(app, app.activity.findViewById(R.id.middle_button));
            app.waitFor("the playlist open", () -> middle.getTranslationX() == 0);
            // A 600 px drag to the right pushes the playlist back to closedX.
            drag(app, app.activity.findViewById(R.id.middle_button), 600, 0);
            app.waitFor("the playlist closed", () -> middle.getTranslationX() == closedX);
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void landscapeSlidingPanelsOpenByTapAndCloseByOneDrag() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            String title = queue(app);
            app.launch();
            // the menu, the playlist and now playing
            app.waitFor("the panels", () -> tablet(app) && within(app.activity.findViewById(R.id.left_panel), "My Music")
                    && within(app.activity.findViewById(R.id.middle_content), title)
                    && within(app.activity.findViewById(R.id.right_content), title));
            View middle = app.activity.findViewById(R.id.middle_panel), right = app.activity.findViewById(R.id.right_panel);
            // In landscape both panels park at the same X offset when closed, which the next line
            // checks.
            float closed = middle.getTranslationX();
            assertTrue(closed > 0 && right.getTranslationX() == closed);
            // Both panels are opened first, so the single drag below has to close both.
            tap(app, app.activity.findViewById(R.id.middle_button));
            app.waitFor("the playlist open", () -> middle.getTranslationX() == 0);
            tap(app, app.activity.findViewById(R.id.right_button));
            app.waitFor("now playing open", () -> right.getTranslationX() == 0);
            // now playing is pushed back and pushes the playlist back too
            drag(app, app.activity.findViewById(R.id.right_button), 1280, 0);
            app.waitFor("both closed", () -> right.getTranslationX() == closed && middle.getTranslationX() == closed);
        }
    }

    @Test
    @Config(qualifiers = PORT)
    public void portraitPanelsCropANarrowBackgroundAndAChangedOne() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // defaultBg 0 together with defaultCustomBg makes the app show the 600 by 1280
            // picture, which the crop width check confirms; both are written before launch.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit().putInt("defaultBg", 0)
                    .putString("defaultCustomBg", picture(app, 600, 1280)).apply();
            app.launch();
            // narrower than the screen: scaled to its width, the whole width shows
            app.waitFor("the narrow background's crop", () -> tablet(app) && crop(app) != null && crop(app).getWidth() == 600);
            // a small background, then a big one that shows at full scale
            changeBackgrounds(app);
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void landscapePanelsCropAChangedBackgroundAndAShortOne() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // The custom background here is 1280 by 400, shorter than the 800 dp tall landscape
            // screen.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit().putInt("defaultBg", 0)
                    .putString("defaultCustomBg", picture(app, 1280, 400)).apply();
            app.launch();
            // shorter than the screen and the panels: scaled to its height
            app.waitFor("the short background's crop", () -> tablet(app) && crop(app) != null && crop(app).getHeight() <= 400);
            changeBackgrounds(app);
        }
    }

    // view types 1 and 2

    @Test
    @Config(qualifiers = LAND)
    public void albumGridSortsSizesCaptionsJumpsSearchesAndPlays() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // View type 2 puts the album grid into the normal tablet view.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit().putInt("tabletViewTypeNormal", 2).apply();
            app.launch();
            // The grid's first page of albums is asked for with sort:artflow, seen in the fake
            // server's request log.
            app.waitFor("the album grid", () -> tablet(app) && app.server.seen.toString().contains("sort:artflow tags:jalZ"));
            // The first library album is used for the captions, the jump letter, the search and
            // playback.
            Library.Album album = app.server.library.albums.get(0);
            choose(app, R.id.album_info_button, "Artist and album");
            app.waitFor("the captions", () -> app.shows(album.name) && app.shows(album.artist));
            // seen, and asked below, remember the log's size so seenSince() only looks at requests
            // sent after that point.
            int seen = app.server.seen.size();
            choose(app, R.id.sort_button, "Sort by album");
            app.waitFor("sorted by album", () -> app.seenSince(seen).contains("sort:album tags:jalZ"));
            RecyclerView grid = grid(app);
            GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
            // The span count before the change; Large tiles must lower it.
            int columns = layout.getSpanCount();
            choose(app, R.id.tile_size_button, "Large tiles");
            // The size button's drawable level follows the chosen tile size, 2 for large tiles.
            app.waitFor("large tiles", () -> layout.getSpanCount() < columns
                    && ((ImageButton) app.activity.findViewById(R.id.tile_size_button)).getDrawable().getLevel() == 2);
            choose(app, R.id.grid_orientation_button, "Vertical grid");
            app.waitFor("a vertical grid", () -> layout.getOrientation() == RecyclerView.VERTICAL);
            // The jump list offers the first letter of the album's name, and choosing that letter
            // closes the list.
            app.press("Jump");
            app.waitFor("the jump list", () -> app.shows("Album") && app.shows(album.name.substring(0, 1)));
            app.press(album.name.substring(0, 1));
            app.waitFor("the jump list closed", () -> !app.shows("Album"));
            // a page of the whole list, answered only after the search's list came
            app.server.stall = 2000;
            int asked = app.server.seen.size();
            choose(app, R.id.tile_size_button, "Medium tiles");
            app.waitFor("a page asked for", () -> app.seenSince(asked).contains("sort:album tags:jalZ"));
            // Cleared once the page request is logged, so the search below is answered promptly
            // while the stalled page is still pending.
            app.server.stall = 0;
            // the album search
            tap(app, app.activity.findViewById(androidx.appcompat.R.id.search_button));
            ((EditText) app.activity.findViewById(androidx.appcompat.R.id.search_src_text)).setText(album.name);
            app.waitFor("the search", () -> app.server.seen.toString().contains("search:" + album.name + " sort:album"));
            app.waitFor("one album", () -> grid.getAdapter().getItemCount() == 1 && within(grid, album.name));
            // Waits until the late page's answer has been handled too; tapping and playing
            // afterwards shows that this answer did not replace the one-album search result.
            app.waitFor("the page answered", TabletTest::answered);
            tap(app, grid.getChildAt(0));
            app.waitFor("the album popup", () -> app.shows("Play") && app.shows("Add"));
            app.press("Play");
            // Play must send playlistcontrol load with the album's id and make that album's track
            // current on the first fake player.
            app.waitFor("the album playing", () -> app.server.seen.toString().contains("playlistcontrol cmd:load album_id:" + album.id)
                    && app.server.players.get(0).current() != null && album.name.equals(app.server.players.get(0).current().album));
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void thePlaylistLayoutToggleAndSwitchViewRebuildTheScreen() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            String title = queue(app);
            PreferenceManager.getDefaultSharedPreferences(app.app).edit().putInt("tabletViewTypeNormal", 2).apply();
            app.launch();
            // playlist_button exists only in the sliding playlist layout, which this test starts
            // in.
            app.waitFor("the jukebox", () -> tablet(app) && app.shows(title) && app.activity.findViewById(R.id.playlist_button) != null);
            View panel = app.activity.findViewById(R.id.playlist_panel);
            tap(app, app.activity.findViewById(R.id.playlist_button));
            // The sliding playlist moves 325 dp to the right, converted to pixels with the app's
            // density.
            app.waitFor("the playlist slid away", () -> panel.getTranslationX() == 325 * SqueezeCtrl.density);
            // Fixed, sliding, fixed: each choice rebuilds the screen, a fixed layout has no
            // playlist_button, and the grid must be back each time.
            for (String layout : new String[]{"Fixed playlist", "Sliding playlist", "Fixed playlist"}) {
                choose(app, R.id.playlist_layout_button, layout);
                app.waitFor(layout, () -> (app.activity.findViewById(R.id.playlist_button) == null) == layout.startsWith("Fixed")
                        && grid(app) != null);
            }
            // After three rebuilds exactly one AlbumJukeboxController is still registered for
            // local broadcasts, so each replaced one was unregistered.
            assertEquals("one jukebox controller listens", 1, jukeboxReceivers(app));
            // the player view
            switchView(app, 1);
            app.waitFor("the player view", () -> within(app.activity.findViewById(R.id.player_view_fragment), title));
            assertNull(app.activity.findViewById(R.id.album_grid_fragment));
            assertEquals("the jukebox controller is released", 0, jukeboxReceivers(app));
            assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app.app).getInt("tabletViewTypeNormal", -1));
            // Type 0 brings back the three panels with the menu.
            switchView(app, 0);
            app.waitFor("the panels", () -> app.activity.findViewById(R.id.middle_panel) != null && app.shows("My Music"));
        }
    }

    // switching modes

    @Test
    @Config(qualifiers = "w640dp-h1000dp-port")
    public void paidOnASmallTabletTheMenuSwitchesModes() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            app.launch();
            // too narrow for the tablet layout to come on by itself
            app.waitFor("the home menu", () -> app.shows("My Music"));
            assertFalse(tablet(app));
            // The purchase is confirmed even though the narrow screen starts in the phone layout.
            assertEquals(2, state(app).getInt("tabletModePurchasedState", -1));
            // The mode-change item turns the tablet layout on and, chosen again, off.
            app.chooseMenuItem(R.id.mode_change);
            app.waitFor("the tablet layout", () -> tablet(app) && app.shows("My Music"));
            app.chooseMenuItem(R.id.mode_change);
            app.waitFor("the phone layout", () -> !tablet(app) && app.shows("My Music"));
        }
    }

    // the purchase rules

    @Test
    public void aPhoneScreenNeverHostsTheTabletLayout() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // Even with the stored state saying paid and tablet mode on, the default Robolectric
            // screen (no qualifiers) keeps the phone layout.
            state(app).edit().putInt("tabletModePurchasedState", 2).putBoolean("tabletMode", true).apply();
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            assertFalse(tablet(app));
            // chooseMenuItem fails with an AssertionError when the item is absent, and that
            // failure is what this expects.
            assertThrows("mode change is not offered", AssertionError.class, () -> app.chooseMenuItem(R.id.mode_change));
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void aLostPurchaseKeepsTabletModeOnlyForItsGracePeriod() throws Exception {
        try (AppHarness app = started()) {
            // There is no paid() call here: the billing store has no purchase, only a stored
            // success from 30 minutes ago.
            state(app).edit().putInt("tabletModePurchasedState", 2).putBoolean("tabletMode", true)
                    .putLong("lastSuccessfulTabletMode", System.currentTimeMillis() - HOUR / 2).apply();
            app.launch();
            // A log entry tagged InAppHelper shows that the purchase check ran; tablet mode is
            // still kept.
            app.waitFor("the check", () -> ShadowLog.getLogsForTag("InAppHelper").size() >= 1 && app.shows("My Music"));
            assertTrue(tablet(app));
            assertEquals(2, state(app).getInt("tabletModePurchasedState", -1));
            // Two hours back is past the grace period, so after recreate the check revokes tablet
            // mode and clears both stored values.
            state(app).edit().putLong("lastSuccessfulTabletMode", System.currentTimeMillis() - 2 * HOUR).apply();
            recreate(app);
            app.waitFor("tablet mode revoked", () -> !tablet(app) && app.shows("My Music"));
            assertEquals(0, state(app).getInt("tabletModePurchasedState", -1));
            assertFalse(state(app).getBoolean("tabletMode", true));
        }
    }

    @Test
    @Config(qualifiers = LAND)
    public void withoutTheBillingServiceTabletModeLastsFourteenDaysFromTheLastCheck() throws Exception {
        try (AppHarness app = started()) {
            paid(app);
            // paid() registers a purchase, but with billing unavailable the app never sees it.
            BillingHelper.setTestUnavailable(true);
            // never checked: no tablet mode, and the app still connects
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            assertFalse(tablet(app));
            assertEquals(0, state(app).getInt("tabletModePurchasedState", -1));
            // confirmed 13 days ago
            state(app).edit().putInt("tabletModePurchasedState", 2).putBoolean("tabletMode", true)
                    .putLong("lastSuccessfulTabletMode", System.currentTimeMillis() - 13 * DAY).apply();
            // 13 days since the last success is inside the 14-day allowance.
            recreate(app);
            app.waitFor("the tablet layout", () -> tablet(app) && app.shows("My Music"));
            // confirmed 15 days ago
            state(app).edit().putLong("lastSuccessfulTabletMode", System.currentTimeMillis() - 15 * DAY).apply();
            // 15 days is past it, and the stored tabletMode flag is cleared as well.
            recreate(app);
            app.waitFor("tablet mode expired", () -> !tablet(app) && app.shows("My Music"));
            assertFalse(state(app).getBoolean("tabletMode", true));
        }
    }

    // helpers

    /** Background 2 (small) and then Background 1 (as big as the screen) chosen in the background dialog. */
    private static void changeBackgrounds(AppHarness app) throws InterruptedException {
        // The background dialog opens from the options menu, and its list is ready once the third
        // entry shows.
        app.chooseMenuItem(R.id.default_bg);
        app.waitFor("the backgrounds", () -> app.shows("Background 3"));
        app.press("Background 2");
        // The small background's crop comes out under 100 px high.
        app.waitFor("the small background's crop", () -> crop(app) != null && crop(app).getHeight() < 100);
        app.press("Background 1");
        app.waitFor("the big background at full scale", () -> fullScale(app));
    }

    /** The crop of the background that now playing's panel shows, or null. */
    private static Bitmap crop(AppHarness app) {
        // Only a BitmapDrawable yields a crop; any other drawable, or none, gives null, which
        // callers treat as not ready yet.
        Drawable d = ((ImageView) app.activity.findViewById(R.id.right_background)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** Whether that crop is as big as the view that shows it. */
    private static boolean fullScale(AppHarness app) {
        View v = app.activity.findViewById(R.id.right_background);
        Bitmap crop = crop(app);
        // Full scale means the bitmap has exactly the view's pixel size.
        return crop != null && crop.getWidth() == v.getWidth() && crop.getHeight() == v.getHeight();
    }

    /** A picture file of that size, for the custom background setting. */
    private static String picture(AppHarness app, int width, int height) throws IOException {
        // The file name is always the same in the app's files directory, so a second call
        // overwrites the first picture.
        File file = new File(app.app.getFilesDir(), "background.png");
        // ImageIO from the desktop JVM writes an all-black PNG of that size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private static AppHarness started() throws Exception {
        return new AppHarness(null, null).useServerSetting().notFirstRun();
    }

    private static void paid(AppHarness app) {
        // A test purchase of the tablet_mode item for this package, with the state argument 0 that
        // the tests treat as paid.
        BillingHelper.addTestPurchase(new Purchase(app.app.getPackageName(), "tablet_mode", 0));
    }

    private static SharedPreferences state(AppHarness app) {
        // The private preference file that holds tabletModePurchasedState, tabletMode and
        // lastSuccessfulTabletMode, kept apart from the default preferences.
        return app.app.getSharedPreferences("private_data", Context.MODE_PRIVATE);
    }

    private static boolean tablet(AppHarness app) {
        // The phone layout's view_holder is a SlidingLinearLayout; anything else there, including
        // no view_holder at all, counts as the tablet layout.
        return !(app.activity.findViewById(R.id.view_holder) instanceof SlidingLinearLayout);
    }

    /** The first player's queue holds three tracks, the first one current; returns its title. */
    private static String queue(AppHarness app) {
        Player player = app.server.players.get(0);
        // Needs at least three library tracks, otherwise subList throws; index 0 makes the first
        // of them current.
        player.queue.addAll(app.server.library.tracks.subList(0, 3));
        player.index = 0;
        player.mode = "pause";
        return player.queue.get(0).title;
    }

    private static void recreate(AppHarness app) {
        // The activity is rebuilt so it goes through start-up with the edited preferences, and
        // idle() then runs the queued main-thread work.
        app.activity.recreate();
        app.idle();
    }

    private static void switchView(AppHarness app, int type) {
        // The local broadcast the app listens for to switch the tablet view; as these tests use
        // it, type 0 gives the panels and type 1 the player view.
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(
                new Intent("com.garmerex.android.squeezectrl.SWITCH_VIEW").putExtra("type", type));
        app.idle();
    }

    /** A jukebox header button's popup, and an item chosen in it. */
    private static void choose(AppHarness app, int button, String item) {
        // The tap opens the button's popup, and press() picks the item in it by its text.
        tap(app, app.activity.findViewById(button));
        app.press(item);
    }

    private static RecyclerView grid(AppHarness app) {
        View holder = app.activity.findViewById(R.id.album_grid_fragment);
        // null while the album grid fragment is absent, otherwise the first RecyclerView in a
        // depth-first search of it.
        return holder == null ? null : find(holder, RecyclerView.class);
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first, checking the view itself before its children; the first match wins.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean within(View v, String text) {
        // isShown() also needs every ancestor to be visible, so text inside a hidden panel does
        // not count.
        if (v == null || !v.isShown()) return false;
        // The whole text must match, not just a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (within(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Every request the app sent has been answered and its answer handled. */
    private static boolean answered() {
        // Idle means no callback is left in SqueezeCmd's private responseCallbacks map and no
        // command thread is running.
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        try {
            Field callbacks = SqueezeCmd.class.getDeclaredField("responseCallbacks");
            callbacks.setAccessible(true);
            return ((Map<?, ?>) callbacks.get(cmd)).isEmpty() && ((ThreadPoolExecutor) cmd.commandExecutor).getActiveCount() == 0;
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails loudly instead of reading as idle.
            throw new IllegalStateException(e);
        }
    }

    private static int jukeboxReceivers(AppHarness app) throws ReflectiveOperationException {
        // LocalBroadcastManager keeps its registered receivers as the keys of its private
        // mReceivers map, so counting AlbumJukeboxController keys tells how many controllers
        // listen.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        int n = 0;
        for (Object r : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app.app))).keySet()) {
            if (r instanceof AlbumJukeboxController) n++;
        }
        return n;
    }

    /** A tap on the middle of the view, as a user's finger. */
    private static void tap(AppHarness app, View v) {
        // With dx and dy both zero, drag() sends only a down and an up 50 ms apart.
        drag(app, v, 0, 0);
    }

    /** A finger put on the middle of the view, moved by dx, dy over 200 ms and lifted. */
    private static void drag(AppHarness app, View v, float dx, float dy) {
        int[] at = new int[2];
        // Window coordinates are used because the events go to the root view, which routes them to
        // the view under that point as a real touch would be.
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart; for example dx 600 moves the finger to x+60, x+120, up to x+600.
        int steps = dx == 0 && dy == 0 ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0));
        }
        // The up comes 50 ms after the last move, at the end point: at t+50 for a tap and t+250
        // for a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 + 20 * steps, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // idle() lets the main looper handle what the gesture queued before the caller checks
        // anything.
        app.idle();
    }
}
