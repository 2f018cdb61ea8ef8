/*
 * Robolectric tests of the now playing panel drive the app the way a user would, against the
 * server the harness runs. nowPlaying launches the app, has the server load the first player's
 * queue and swipes to panel 1. drag and tap then send touch events through the decor view, and
 * waitFor polls until the server's player state and the texts on screen agree. The static helpers
 * are also used by PlaylistTest. Each test owns one AppHarness and closes it through
 * try-with-resources. The last test checks FlingListener's velocity gate directly, with a stub
 * target and no app.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmerex.android.squeezectrl.a.FlingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.Player;

/** Now playing on a phone: track, next track, transport, volume, position, flick, rating, context menu, messages. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    /** The app on the home menu with Living Room playing the stand-in's six songs, then swiped to now playing. */
    static Player nowPlaying(AppHarness app) throws InterruptedException {
        // The first player of the harness's server; every command below is addressed to its id.
        Player p = app.server.players.get(0);
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music"));
        // The load comes from the server side, so the app learns of it only by itself; the wait
        // below polls the app's PlaylistManager so that the swipe starts only once all six tracks
        // are known.
        app.server.command(p.id, "playlistcontrol", "cmd:load");
        app.waitFor("the queue", () -> PlaylistManager.getTrackCount() == 6);
        View root = app.activity.getWindow().getDecorView();
        // A right-to-left swipe across the window at 40% of its height: on a 1080-pixel-wide
        // window, x goes from 864 to 108 in 8 moves 25 ms apart. The wait below expects it to land
        // on panel 1.
        drag(app, root.getWidth() * 0.8f, root.getHeight() * 0.4f, root.getWidth() * 0.1f, root.getHeight() * 0.4f, 8, 200);
        app.waitFor("the now playing panel", () -> panel(app) == 1 && texts(panelView(app, 1)).contains("Zero Crossing"));
        return p;
    }

    static int panel(AppHarness app) {
        // Panel indices as these tests use them: 1 is now playing, 2 is the playlist.
        return ((SlidingLinearLayout) app.activity.findViewById(R.id.view_holder)).getCurrentPanelIdx();
    }

    static View panelView(AppHarness app, int i) {
        // The child index is taken to be the panel index, so child 1 is the now playing panel.
        return ((ViewGroup) app.activity.findViewById(R.id.view_holder)).getChildAt(i);
    }

    /** The texts shown in a view (one not attached to a window too). */
    static List<String> texts(View v) {
        // Walks the tree depth first, in child order, so the list follows the layout order.
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, and an empty TextView adds nothing.
        // A blank or hidden field therefore drops out rather than leaving "", which is why the
        // last-track check below lists four texts instead of five.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static float[] centre(View v) {
        int[] at = new int[2];
        // Window coordinates, the same space as the events that drag sends to the decor view.
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** A tap on the middle of a view of the main window. */
    static void tap(AppHarness app, View v) {
        float[] c = centre(v);
        // With zero steps the move loop never runs, so ms / steps is never evaluated and no
        // division by zero happens; what remains is a down, a 10 ms hold and an up at one point.
        drag(app, c[0], c[1], c[0], c[1], 0, 0);
    }

    /** A touch as a user makes it, through the main window: down, moves over ms, up; the looper runs between. */
    static void drag(AppHarness app, float x0, float y0, float x1, float y1, int steps, long ms) {
        View root = app.activity.getWindow().getDecorView();
        // One down time is shared by every event of the gesture. idleFor advances Robolectric's
        // SystemClock, so each event time grows by ms / steps (200 / 8 = 25 ms).
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / steps));
            // The positions are interpolated linearly, so the last move lands exactly on (x1, y1).
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        // The up comes 10 ms after the last move, so it never carries the same event time as that
        // move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        app.idle();
    }

    @Test
    public void showsTheTrackAndTheNextOneAndFollowsTheServer() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            View np = panelView(app, 1);
            // The panel's texts in layout order: the current track's title and two more lines, its
            // length 3:12, then the next track's title. The header counts the position as 1/6.
            app.waitFor("the track and the next one", () -> texts(np).equals(List.of(
                    "Zero Crossing", "The Quiet Frames", "Silent Signals", "3:12", "Header Sync")) && app.shows("Now Playing 1/6"));
            // The cover request for item 1 has to reach the server's HTTP side, not merely be laid
            // out.
            app.waitFor("the cover", () -> app.server.seen.toString().contains("GET /music/1/cover"));
            // the server moves on to the last but one track, then to the last
            app.server.command(p.id, "playlist", "index", 4);
            app.waitFor("the fifth track", () -> texts(np).equals(List.of(
                    "Side Info", "Lena Byte", "Bit Reservoir", "5:01", "Main Data")) && app.shows("Now Playing 5/6"));
            app.server.command(p.id, "playlist", "index", 5);
            // The last track has no next one. That text is blank and texts() drops it, so only
            // four strings remain.
            app.waitFor("the last track", () -> texts(np).equals(List.of(
                    "Main Data", "Lena Byte", "Bit Reservoir", "3:27")) && app.shows("Now Playing 6/6"));
        }
    }

    static View view(AppHarness app, int id) {
        return app.activity.findViewById(id);
    }

    static SharedPreferences prefs(AppHarness app) {
        // The app's default preferences, the store that its settings are read from.
        return PreferenceManager.getDefaultSharedPreferences(app.app);
    }

    static int icon(View button) {
        // The button's state is read from the resource its drawable came from. The icon shows the
        // action the next tap will take: play while paused, pause while playing.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void footerPlaysPausesSkipsAndSeeksByTheSeekTimes() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            tap(app, view(app, R.id.footer_play));
            app.waitFor("the pause", () -> p.mode.equals("pause") && icon(view(app, R.id.footer_play)) == R.drawable.play);
            tap(app, view(app, R.id.footer_play));
            app.waitFor("the play", () -> p.mode.equals("play") && icon(view(app, R.id.footer_play)) == R.drawable.pause);
            // seek times 0: by track
            tap(app, view(app, R.id.footer_fwd));
            app.waitFor("the next track", () -> p.index == 1 && texts(panelView(app, 1)).contains("Header Sync"));
            tap(app, view(app, R.id.footer_rew));
            app.waitFor("the previous track", () -> p.index == 0 && texts(panelView(app, 1)).contains("Zero Crossing"));
            // as the settings screen will set them
            prefs(app).edit().putInt("seekRewTime", 10).putInt("seekFwdTime", 30).apply();
            // The position starts at 60 s, so the +30 seek gives at least 90 and the -10 seek
            // brings it back below 90.
            app.server.command(p.id, "time", 60);
            // A mark in the server's command log: seenSince(seen) covers only the commands sent
            // after it.
            int seen = app.server.seen.size();
            tap(app, view(app, R.id.footer_fwd));
            app.waitFor("the seek forward", () -> app.seenSince(seen).contains("time +30") && p.time() >= 90);
            tap(app, view(app, R.id.footer_rew));
            app.waitFor("the seek back", () -> app.seenSince(seen).contains("time -10") && p.time() < 90);
            // Seeking inside the track must not change it, so the index is still 0.
            assertEquals(0, p.index);
            // The whole log since the mark is the failure message. With seek times set, neither
            // tap may send a command containing "button".
            assertFalse(app.seenSince(seen), app.seenSince(seen).contains("button"));
        }
    }

    @Test
    public void volumeByTheButtonsTheCoverAndTheVolumeBoxFollowsTheServer() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            tap(app, view(app, R.id.footer_volup));
            // One tap up gives 42 and two taps down give 38, so each tap moves the volume by 2.
            app.waitFor("the louder player", () -> p.volume == 42);
            tap(app, view(app, R.id.footer_voldn));
            tap(app, view(app, R.id.footer_voldn));
            app.waitFor("the quieter player", () -> p.volume == 38);
            // an upward drag on the cover turns it up and shows the volume box
            float[] c = centre(view(app, R.id.cover_art));
            // A 120-pixel upward drag over the middle of the cover: 8 moves, 100 ms apart.
            drag(app, c[0], c[1] + 60, c[0], c[1] - 60, 8, 800);
            app.waitFor("the louder player", () -> p.volume > 38);
            SeekBar bar = (SeekBar) ((ViewGroup) view(app, R.id.volume_popup)).getChildAt(0);
            app.waitFor("the volume box", () -> bar.isShown() && bar.getProgress() == p.volume);
            // The vertical drag on the cover must leave the panels where they were.
            assertEquals(1, panel(app));
            // a tap on the box's bar at a quarter
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            // A point a quarter of the way along the track between the paddings: a 500-pixel bar
            // with 20 pixels of padding on each side gives 20 + 460 × 0.25 = 135. The test expects
            // volume 25 from it.
            float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.25f;
            // A zero-step drag is a tap at that exact point.
            drag(app, x, at[1] + bar.getHeight() / 2f, x, at[1] + bar.getHeight() / 2f, 0, 0);
            app.waitFor("the volume of the box", () -> p.volume == 25);
            // another client turns it up: the box follows
            app.server.command(p.id, "mixer", "volume", 70);
            // The bar's progress is updated from the server's volume change, not only from the
            // user.
            app.waitFor("the server's volume", () -> bar.getProgress() == 70);
        }
    }

    @Test
    public void aTapShowsThePositionAndSeeksButNotForAStream() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            View box = view(app, R.id.position_box);
            tap(app, view(app, R.id.cover_art));
            // Two texts: the elapsed time, still under 0:10, and the remaining time of the 3:12
            // track, which lies between -3:12 and -3:00 this early.
            app.waitFor("the position popup", () -> box.isShown() && texts(box).size() == 2
                    && texts(box).get(0).startsWith("0:0") && texts(box).get(1).startsWith("-3:"));
            View bar = view(app, R.id.position_bar);
            assertTrue(bar.isShown());
            int[] at = new int[2];
            bar.getLocationInWindow(at);
            // The middle of the bar: half of 3:12 is 96 s, so the check allows 90 to 110 s and an
            // elapsed text starting "1:" (1:36).
            float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
            drag(app, x, at[1] + bar.getHeight() / 2f, x, at[1] + bar.getHeight() / 2f, 0, 0);
            app.waitFor("the seek", () -> p.time() > 90 && p.time() < 110 && texts(box).get(0).startsWith("1:"));
            // A file track has a known length; the stream below is the case where it is unknown.
            assertFalse(ServerManager.getSqueezeCmd().isTimeUnknown());
            // the popup's status request leaves the player's name in the footer
            assertTrue(texts(view(app, R.id.footer)).contains("Living Room"));
            // The popup hides by itself, and it has to be gone before the stream is started.
            app.waitFor("the popup to hide", () -> !box.isShown());
            app.server.command(p.id, "playlist", "play", "http://127.0.0.1/night", "Night Radio");
            app.waitFor("the stream, its time unknown", () -> texts(panelView(app, 1)).contains("Night Radio")
                    && ServerManager.getSqueezeCmd().isTimeUnknown());
            tap(app, view(app, R.id.cover_art));
            // Ten idle rounds give the app time to show the popup. For a stream of unknown length
            // it must stay hidden.
            for (int i = 0; i < 10; i++) app.idle();
            assertFalse(box.isShown());
        }
    }

    @Test
    public void aFlingOnTheCoverSkipsTracksWhenTheSettingIsOn() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            float[] c = centre(view(app, R.id.cover_art));
            // A left-to-right fling of 160 pixels in about 110 ms over the cover selects the next
            // track. The reverse fling below selects the previous one.
            drag(app, c[0] - 80, c[1], c[0] + 80, c[1], 5, 100);
            app.waitFor("the next track", () -> p.index == 1 && texts(panelView(app, 1)).contains("Header Sync"));
            drag(app, c[0] + 80, c[1], c[0] - 80, c[1], 5, 100);
            app.waitFor("the previous track", () -> p.index == 0 && texts(panelView(app, 1)).contains("Zero Crossing"));
            // The flings were taken by the cover, so the panels did not move.
            assertEquals(1, panel(app));
            // Mode 0 turns the flick off. The same fling then sends no "button" command and leaves
            // the index at 0.
            prefs(app).edit().putInt("trackChangeFlickMode", 0).apply();
            int seen = app.server.seen.size();
            drag(app, c[0] - 80, c[1], c[0] + 80, c[1], 5, 100);
            for (int i = 0; i < 20; i++) app.idle();
            assertFalse(app.seenSince(seen), app.seenSince(seen).contains("button"));
            assertEquals(0, p.index);
        }
    }

    @Test
    public void ratesTheTrackAndActsOnItsContextMenu() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // Set before the app launches, so that the panel is built with the rating shown.
            prefs(app).edit().putBoolean("showTrackRating", true).apply();
            Player p = nowPlaying(app);
            View stars = view(app, R.id.ratings_bar);
            app.waitFor("the rating", () -> stars.isShown());
            tap(app, stars);
            app.press("4 stars");
            // The server stores the rating under item 1, and the stars drawable shows it as level
            // 4.
            app.waitFor("the new rating", () -> Integer.valueOf(4).equals(app.server.library.ratings.get(1))
                    && ((ImageView) stars).getDrawable().getLevel() == 4);
            tap(app, view(app, R.id.menu_button));
            app.waitFor("the context menu", () -> app.shows("Remove from playlist"));
            app.press("Copy song info");
            ClipboardManager clipboard = (ClipboardManager)
                    app.app.getSystemService(Context.CLIPBOARD_SERVICE);
            // The wait also requires the menu to have closed after the copy.
            app.waitFor("the copy", () -> clipboard.hasPrimaryClip() && !app.shows("Add to favorites"));
            // The copied info is newline-joined: title, then the two other lines in the opposite
            // order from the panel, then the length.
            assertEquals("Zero Crossing\nSilent Signals\nThe Quiet Frames\n3:12",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            tap(app, view(app, R.id.menu_button));
            app.waitFor("the context menu", () -> app.shows("Add to favorites"));
            app.press("Add to favorites");
            app.waitFor("the favorite", () -> app.server.library.favorites.stream().anyMatch(f -> f.name.equals("Zero Crossing")));
            // Acting on the menu must not change the current track.
            assertEquals(0, p.index);
            // after a track change the menu is the new track's
            app.server.command(p.id, "playlist", "index", 1);
            app.waitFor("the next track", () -> texts(panelView(app, 1)).contains("Header Sync") && app.shows("Now Playing 2/6"));
            tap(app, view(app, R.id.menu_button));
            app.waitFor("the context menu", () -> app.shows("Add to favorites"));
            app.press("Add to favorites");
            app.waitFor("the favorite", () -> app.server.library.favorites.stream().anyMatch(f -> f.name.equals("Header Sync")));
        }
    }

    @Test
    public void aMessageOfTheServerShowsAsAToast() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = nowPlaying(app);
            // A pause from the server side reaches the app as a message, shown as a toast with
            // "Paused" and the title.
            app.server.command(p.id, "pause");
            app.waitFor("the toast", () -> ShadowToast.getLatestToast() != null
                    && texts(ShadowToast.getLatestToast().getView()).equals(List.of("Paused", "Zero Crossing")));
        }
    }

    @Test
    public void theFlingGate() {
        List<String> calls = new ArrayList<>();
        // One-element arrays let the anonymous target read values that the test changes later,
        // since captured locals must be effectively final.
        boolean[] on = {true}, extended = {false};
        FlingListener fling = new FlingListener(new FlingListener.FlingTarget() {
            public boolean isEnabled() { return on[0]; }
            public boolean isAtEdge() { return extended[0]; }
            public void next() { calls.add("next"); }
            public void previous() { calls.add("previous"); }
        });
        // The events are null, so the gate decides from the velocities alone: vx 800 with vy 100
        // returns true and calls next. The negative pair calls previous.
        assertTrue(fling.onFling(null, null, 800, 100));
        assertTrue(fling.onFling(null, null, -800, -100));
        // 400 px/s is below the speed the gate needs, so it returns false and makes no call.
        assertFalse(fling.onFling(null, null, 400, 0)); // too slow
        // 3000 px/s is fast enough, but vy 2500 makes the fling too steep.
        assertFalse(fling.onFling(null, null, 3000, 2500)); // too steep
        extended[0] = true;
        // With isAtEdge true, a rightward fling calls previous rather than next, which gives the
        // third entry of the list.
        assertTrue(fling.onFling(null, null, 800, 0));
        on[0] = false;
        // Disabled, the gate returns false and makes no call, so only three calls are recorded.
        assertFalse(fling.onFling(null, null, 800, 0));
        assertEquals(List.of("next", "previous", "previous"), calls);
    }
}
