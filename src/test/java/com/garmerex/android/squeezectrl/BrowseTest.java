/*
 * Robolectric tests that drive the app's browsing screens end to end against the music server that
 * AppHarness brings up. They tap, drag and press back with synthesized touch events on the root
 * view, then check what the screen shows and which requests the server recorded in its seen list.
 * Server replies arrive off the main thread, so every step polls with waitFor. Each test builds
 * its harness in a try block so it is closed. The private helpers find views by walking the view
 * tree, across every window listed by WindowManagerGlobal so dialogs are reached too.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.Library;
import server.MusicServer;
import server.Player;

/** Browse: the home menu, content lists, item actions, settings items, music source, header menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Launches with the server setting and with first run skipped. It returns only once the music
     * node and the player row both show, so every test starts from a loaded home menu; the caller
     * closes the harness.
     */
    private static AppHarness start() throws Exception {
        AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun();
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        return app;
    }

    @Test
    public void homeNodeOpensItsSubmenuAndBackAndUpReturn() throws Exception {
        try (AppHarness app = start()) {
            // At the top level the up arrow is hidden; it is looked up by its content description,
            // so a missing view also counts as hidden.
            assertFalse(upShown(app));
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Artists") && app.shows("New Music"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte"));
            // Back pops one level at a time. The negative checks make sure the old list is gone,
            // not just that the new rows arrived.
            back(app);
            app.waitFor("my music again", () -> app.shows("New Music") && !app.shows("Lena Byte"));
            back(app);
            app.waitFor("home again", () -> app.shows("Favorites") && !app.shows("New Music"));
            assertFalse(upShown(app));
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Artists"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte"));
            // up goes home, as the action bar's home handler says
            pressView(app, upButton(app));
            app.waitFor("home by up", () -> app.shows("Favorites") && !app.shows("Lena Byte") && !upShown(app));
            // a folder that brings its rows along lists them once again on the way back
            app.press("My Apps");
            app.waitFor("my apps", () -> app.shows("Library Tools"));
            app.press("Library Tools");
            app.waitFor("the app's list", () -> app.shows("Browse"));
            app.press("Browse");
            // listTexts gives the exact rows shown, so a duplicated or missing row in the folder
            // fails the match.
            app.waitFor("the folder", () -> listTexts(app).equals("[Artists, Genres]"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte"));
            back(app);
            app.waitFor("the folder again", () -> !app.shows("Lena Byte") && app.shows("Genres"));
            // Checked once more after the wait: coming back, the folder must list its two rows
            // exactly once, not appended to the old ones.
            assertEquals("[Artists, Genres]", listTexts(app));
        }
    }

    @Test
    public void longListsLoadAsTheyScrollWithTheirSectionsAndEmptyListsShowEmpty() throws Exception {
        // The generated library lives in a temp directory; the finally block deletes its files and
        // then the directory.
        File music = Files.createTempDirectory("music").toFile();
        AppHarness app = null;
        // The earlier value of server.music is kept so it can be put back, also when the test
        // fails.
        String before = System.getProperty("server.music");
        try {
            // 130 songs, each of its own album and artist, tagged from a shipped file
            for (int i = 1; i <= 130; i++) {
                // Each song starts from the same shipped file and is re-tagged with a zero-padded
                // number, so names sort in order; e.g. i = 7 gives Song 007, Artist 007, Album 007
                // and year 1907.
                Mp3File mp3 = new Mp3File("stubs/server/music/01-zero-crossing.mp3");
                ID3v2 tag = mp3.getId3v2Tag();
                String n = String.format("%03d", i);
                tag.setTitle("Song " + n);
                tag.setArtist("Artist " + n);
                tag.setAlbum("Album " + n);
                tag.setYear(String.valueOf(1900 + i));
                mp3.save(new File(music, n + ".mp3").getPath());
            }
            // The property is set only while the harness is built and is restored right after, so
            // nothing later in the run sees the generated folder.
            System.setProperty("server.music", music.getPath());
            app = new AppHarness(null, null).useServerSetting().notFirstRun();
            restore("server.music", before);
            // A second variable that is effectively final for the lambdas below, since app itself
            // is reassigned and can't be captured.
            AppHarness a = app;
            app.launch();
            app.waitFor("the home menu", () -> a.shows("My Music"));
            app.press("My Music");
            app.waitFor("my music", () -> a.shows("Albums"));
            app.press("Albums");
            // the album rows show the years the section probe brings
            app.waitFor("the albums", () -> a.shows("Album 001") && a.shows("Artist 001 (1901)"));
            // The first page is a window of 20 rows from 0, and the recorded request must match
            // word for word, sort and tags included.
            assertTrue(a.server.seen.toString(), a.server.seen.toString().contains("albums 0 20 mode:albums menu:browselibrary useContextMenu:1 tags:y sort:album"));
            View scroller = a.activity.findViewById(R.id.fast_scroller);
            assertTrue(scroller.isShown());
            // No later window has been asked for yet, so rows past the first twenty load only when
            // scrolled toward.
            assertFalse(a.seenSince(0).contains("browselibrary items 20"));
            // drags up ask for the window after the first twenty rows as it comes near
            RecyclerView list = find(app, RecyclerView.class);
            // At most twelve upward drags, each moving the finger from 80% to 20% of the list's
            // height; the loop stops once the request for the next window is seen. Album 020 must
            // still be off screen before each drag, so the window is asked for ahead of its rows
            // showing.
            for (int i = 0; i < 12 && !a.seenSince(0).contains("browselibrary items 20 100 mode:albums"); i++) {
                assertFalse(a.shows("Album 020"));
                drag(app, list, 0.8f, 0.2f);
            }
            assertTrue(a.seenSince(0).contains("browselibrary items 20 100 mode:albums"));
            // the fast scroller jumps to a share of the list; its rows show once their window is in
            drag(app, scroller, 0.5f, 0.5f);
            app.waitFor("the middle rows", () -> a.screenTexts().stream().anyMatch(t -> t.matches("Artist 06\\d \\(196\\d\\)")));
            // No window starting with 12 has been requested, so the jump to the middle fetched
            // only the middle window.
            assertFalse(a.seenSince(0).contains("browselibrary items 12"));
            // Dragging to the full height reaches the end. The last album must show with its year,
            // 1900 + 130 = 2030, and the end window must have been requested.
            drag(app, scroller, 0.5f, 1f);
            app.waitFor("the last rows", () -> a.shows("Album 130") && a.shows("Artist 130 (2030)")
                    && a.seenSince(0).contains("browselibrary items 12"));
            // Back from the albums, then down through an artist to its album and song; three backs
            // then return to My Music.
            back(app);
            app.waitFor("my music", () -> a.shows("Artists"));
            app.press("Artists");
            app.waitFor("the artists", () -> a.shows("Artist 002"));
            app.press("Artist 002");
            app.waitFor("the artist's album", () -> a.shows("Album 002"));
            app.press("Album 002");
            app.waitFor("the album's song", () -> a.shows("Song 002"));
            back(app);
            back(app);
            back(app);
            app.waitFor("my music", () -> a.shows("Playlists"));
            app.press("Playlists");
            // This library has no playlists, so the list must be empty, with its title shown and
            // the albums gone.
            app.waitFor("the empty list", () -> a.shows("Playlists") && !a.shows("Albums") && listTexts(a).equals("[]"));
        } finally {
            // Restored again in case an exception came between setting the property and the first
            // restore.
            restore("server.music", before);
            // app stays null when the harness was never built, e.g. when tagging a file failed.
            if (app != null) app.close();
            for (File f : music.listFiles()) f.delete();
            music.delete();
        }
    }

    /**
     * A null earlier value means the property was unset. It is cleared rather than set, since
     * System.setProperty rejects a null value.
     */
    private static void restore(String property, String value) {
        if (value == null) System.clearProperty(property);
        else System.setProperty(property, value);
    }

    /** A finger moved over the view from one share of its height to another, in small steps. */
    static void drag(AppHarness app, View v, float from, float to) {
        // The gesture is placed in window coordinates, with x at the horizontal middle of the
        // view.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        View root = v.getRootView();
        // Every event carries the same down time t, which ties them into one gesture.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, at[1] + v.getHeight() * from, 0));
        // Ten moves, with 30 ms of main looper time before each so the drag is paced. E.g. from
        // 0.8 to 0.2, the fifth move lands at 0.8 - 0.6 * 5 / 10 = 0.5 of the height.
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            // A target of exactly 1 is pulled up one pixel on the last step, keeping the point
            // inside the view instead of on its bottom edge.
            float y = at[1] + v.getHeight() * (from + (to - from) * step / 10f) - (to == 1f && step == 10 ? 1 : 0);
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release takes the same one-pixel pull, so it lands where the last move did.
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
                at[1] + v.getHeight() * to - (to == 1f ? 1 : 0), 0));
        // Idling lets the layout and any requests set off by the drag run before the caller
        // checks.
        app.idle();
    }

    @Test
    public void theSectionProbeGoesWithAlbumAndSongListsAndMatchesRowsById() throws Exception {
        // a section entry gives its data to the row at its place only when their ids agree
        Map<String, Object> entry = new HashMap<>(), match = new HashMap<>(), other = new HashMap<>();
        // One entry with id 5 and a year. The section array holds it twice, so both row positions,
        // 0 and 1, have an entry to compare against.
        entry.put("id", 5);
        entry.put("year", 1999);
        ContentHelper.ItemSection section = new ContentHelper.ItemSection(new Object[]{entry, entry}, "album_id",
                new String[]{"year"}, ContentHelper.SubtitleKind.NUMBER, BaseListFragment.CategoryType.ALBUM);
        for (Map<String, Object> row : Arrays.asList(match, other)) {
            row.put("text", "Album\nArtist");
            // match gets album_id "5", a string against the entry's integer 5, at position 0.
            // other gets "6" at position 1, so only match agrees with its entry.
            row.put("params", new HashMap<>(Collections.singletonMap("album_id", row == match ? "5" : "6")));
            ContentHelper.prepareItem(row, "http://host", row == match ? 0 : 1, false, null, false, false, section, 0, "params");
        }
        // Only the matching row gets the year appended to the artist taken from the text's second
        // line; the other keeps the bare artist.
        assertEquals("Artist (1999)", match.get("text_subtitle"));
        assertEquals("Artist", other.get("text_subtitle"));
        // through the app: an artist list asks for none, an album's songs for their artists
        try (AppHarness app = start()) {
            openArtist(app);
            // The artist's album rows already carry their years.
            assertTrue(app.shows("The Quiet Frames (2021)"));
            app.press("Null Samples");
            app.waitFor("the songs with their artists", () -> app.shows("Padding Bit")
                    && app.shows("The Quiet Frames - Null Samples (The Quiet Frames)"));
            String seen = app.server.seen.toString();
            // One album's songs are asked for together with their artist tags, and no separate
            // artists request is made.
            assertTrue(seen, seen.contains("titles 0 20 mode:tracks menu:browselibrary artist_id:2 album_id:2 useContextMenu:1 sort:albumtrack tags:AdIrTXY"));
            assertFalse(seen, seen.contains("artists 0 20"));
            // a playlist's header probe near its top starts at 0, ten rows
            Map<String, Object> action = new HashMap<>();
            action.put("cmd", new Object[]{"playlists", "tracks"});
            // Position 3 is near the top of the playlist, so the request recorded below must begin
            // at row 0, not 3.
            ContentHelper.requestTracks(ServerManager.getSqueezeCmd(), BaseListFragment.CategoryType.PLAYLIST_TRACK, 3, action,
                    null, new ArrayList<>(), LocalBroadcastManager.getInstance(app.app));
            app.waitFor("the probe", () -> app.server.seen.toString().contains("playlists tracks 0 10 useContextMenu:1"));
        }
    }

    @Test
    public void aFailedMenuRequestStillEndsTheMenuLoad() throws Exception {
        // A MenuManager made outside the app, so its pending count and request ids can be set by
        // hand. The finally block resets the harness statics whatever happens.
        MenuManager menus = new MenuManager(org.robolectric.RuntimeEnvironment.getApplication(), null, null);
        try {
            AtomicInteger loads = new AtomicInteger();
            // The receiver counts menu-loaded broadcasts, matched by both action and category.
            IntentFilter loaded = new IntentFilter("com.garmerex.android.squeezectrl.RCVD_MENU");
            loaded.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER");
            menus.broadcaster.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loads.incrementAndGet();
                }
            }, loaded);
            // The response callback is a private field, so reflection reaches it to report a
            // failure directly.
            java.lang.reflect.Field callback = MenuManager.class.getDeclaredField("responseCallback");
            callback.setAccessible(true);
            // the home reply asked for the radios, whose request fails: the menu is loaded all the same
            menus.pendingCount = 1;
            menus.pendingRequests.add(1L);
            ((com.garmerex.android.squeezectrl.server.SqueezeCmd.ResponseCallback) callback.get(menus))
                    .onFailure("timeout", new Object[]{1L, "radios", 1});
            // The local broadcast is delivered on the main looper, so it is idled before counting.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, loads.get());
        } finally {
            AppHarness.resetStatics();
        }
    }

    @Test
    public void playAddAndPlayNextChangeThePlayersQueue() throws Exception {
        try (AppHarness app = start()) {
            // The server's own record of the player, so the test can read its queue and mode
            // directly.
            Player player = app.server.player("02:00:00:00:00:01");
            openAlbum(app, "Silent Signals", "Zero Crossing");
            // a track has no go action: the tap plays it, and now playing shows
            app.press("Header Sync");
            app.waitFor("the song playing", () -> titles(app, player).equals("[Header Sync]") && "play".equals(player.mode)
                    && panel(app) == 1);
            back(app);
            app.waitFor("the list again", () -> panel(app) == 0);
            // The first row object is kept before the add, so reloaded can tell when the list has
            // taken new rows since.
            Object row = firstRow(app);
            pressView(app, addButton(app, "Zero Crossing"));
            app.waitFor("the song added and the list refreshed", () -> titles(app, player).equals("[Header Sync, Zero Crossing]")
                    && reloaded(app, row));
            // the add button's long press opens the song's actions; Play next inserts it after the current one
            Object reloadedRow = firstRow(app);
            longPressView(app, addButton(app, "Zero Crossing"));
            app.waitFor("the song's actions", () -> app.shows("Play next") && app.shows("Add to favorites"));
            // Play next puts the song after the current one, giving a second Zero Crossing in the
            // queue, and closes the actions back to the list.
            app.press("Play next");
            app.waitFor("the song inserted, back in the list",
                    () -> titles(app, player).equals("[Header Sync, Zero Crossing, Zero Crossing]")
                            && app.shows("Header Sync") && !app.shows("Play next") && reloaded(app, reloadedRow));
            longPressView(app, addButton(app, "Header Sync"));
            app.waitFor("the song's actions", () -> app.shows("Add to favorites"));
            app.press("Add to favorites");
            // The favorite lands in the server's library, and the list shows again once the
            // actions close.
            app.waitFor("the favorite", () -> app.server.library.favorites.size() == 1 && app.shows("Zero Crossing"));
            assertEquals("Header Sync", app.server.library.favorites.get(0).name);
        }
    }

    @Test
    public void nextWindowGoesWhereTheItemSays() throws Exception {
        try (AppHarness app = start()) {
            openArtist(app);
            // parent goes up one level, from the artist's albums to the artist list.
            nextWindow(app, "parent");
            app.waitFor("the artists", () -> app.shows("Lena Byte") && !app.shows("Null Samples"));
            openArtistShown(app);
            // grandparent goes up two levels, from the artist's albums to My Music.
            nextWindow(app, "grandparent");
            app.waitFor("my music", () -> app.shows("New Music") && !app.shows("Lena Byte"));
            // The number of requests recorded so far, so seenSince looks only at what the
            // broadcast caused.
            int seen = app.server.seen.size();
            // refresh at the top level asks for the home menu again.
            nextWindow(app, "refresh");
            app.waitFor("the menu asked again", () -> app.seenSince(seen).contains("menu 0 100 direct:1"));
            // pressUntil is used because the refreshed list can take its rows just as the tap
            // comes, and that tap is then lost.
            pressUntil(app, "Artists", () -> app.shows("Lena Byte"));
            int seen2 = app.server.seen.size();
            // refresh inside a list asks for that same list again.
            nextWindow(app, "refresh");
            app.waitFor("the list asked again", () -> app.seenSince(seen2).contains("mode:artists"));
            nextWindow(app, "nowPlaying");
            app.waitFor("now playing", () -> panel(app) == 1);
            // Back leaves now playing first, so home is sent from the list.
            back(app);
            nextWindow(app, "home");
            app.waitFor("home", () -> app.shows("Favorites") && !app.shows("Lena Byte"));
        }
    }

    @Test
    public void settingsItemsChangeThePlayer() throws Exception {
        try (AppHarness app = start()) {
            Player player = app.server.player("02:00:00:00:00:01");
            // Settings can sit below the visible rows, so the list is scrolled to it first.
            showRow(app, "Settings");
            app.press("Settings");
            app.waitFor("the settings", () -> app.shows("Player Name") && app.shows("Treble: Normal"));
            choose(app, "Shuffle", "Songs");
            choose(app, "Repeat", "Playlist");
            choose(app, "Sleep", "15 minutes");
            // Songs, Playlist and 15 minutes read back on the player as shuffle 1, repeat 2 and
            // sleep 900 seconds.
            app.waitFor("shuffle, repeat and sleep set", () -> player.shuffle == 1 && player.repeat == 2 && player.sleep == 900);
            app.press("Player Name");
            app.waitFor("the name dialog", () -> app.shows("Cancel"));
            app.type(null, "Den");
            app.press("OK");
            app.waitFor("the new name", () -> "Den".equals(player.name) && app.shows("Den"));
            // an empty name goes to the server as it is, and the server keeps the name
            app.press("Player Name");
            app.waitFor("the name dialog", () -> app.shows("Cancel"));
            app.type(null, "");
            // Requests are counted before OK, so the check sees only what OK sent.
            int seen = app.server.seen.size();
            app.press("OK");
            // The empty name leaves two spaces where the name goes in the recorded request, and
            // the server's player keeps the old name.
            app.waitFor("the empty name sent", () -> app.seenSince(seen).contains("name menu:nowhere  useContextMenu:1"));
            assertEquals("Den", player.name);
            // a slider (lineinlevel) and a selection (jivetonesettings) open as dialogs
            app.press("Line In: 50");
            app.waitFor("the slider", () -> app.shows("Cancel"));
            // A tap at 90% of the seek bar's width. The check only asks for a level above 80,
            // since the exact value follows from where the tap lands on the bar.
            pressView(app, find(app, android.widget.SeekBar.class), 0.9f);
            app.press("OK");
            app.waitFor("the level set", () -> player.lineIn > 80 && app.shows("Line In: " + player.lineIn));
            app.press("Treble: Normal");
            app.waitFor("the choices", () -> app.shows("Low") && app.shows("High"));
            app.press("High");
            // The player stores High as treble 1, and the row text follows the server's value.
            app.waitFor("the treble set", () -> player.treble == 1 && app.shows("Treble: High"));
            // rows without an icon show none, whichever row showed one in their place before
            for (String row : new String[]{"Line In: " + player.lineIn, "Treble: High"}) {
                // Index 0 of the compound drawables is the left one, and it must be null.
                assertNull(row, ((TextView) AppHarness.find(app.activity.getWindow().getDecorView(), row)).getCompoundDrawables()[0]);
            }
            back(app);
            app.waitFor("home", () -> app.shows("Turn Off"));
            // Turn Off switches the player's power off, and the home row then offers Turn On.
            app.press("Turn Off");
            app.waitFor("the player off", () -> !player.power && app.shows("Turn On"));
        }
    }

    @Test
    public void aMenuChangeOnTheServerUpdatesTheMenuLive() throws Exception {
        try (AppHarness app = start()) {
            // Requests are counted first, so the end can check that the changes came without a
            // full menu request.
            int seen = app.server.seen.size();
            // The commands are made on the server side, not through the app, so the menu must
            // change from the server's notices alone.
            app.server.command("02:00:00:00:00:01", "power", 0);
            app.waitFor("the power item", () -> app.shows("Turn On") && !app.shows("Turn Off"));
            app.server.command("02:00:00:00:00:01", "name", "Den");
            app.waitFor("the new name", () -> app.shows("Den"));
            showRow(app, "Settings");
            app.press("Settings");
            app.waitFor("the settings", () -> app.shows("Player Name"));
            app.press("Player Name");
            app.waitFor("the name dialog", () -> app.shows("Cancel"));
            // The name dialog starts from the name the server pushed, not the one shown before.
            assertEquals("Den", find(app, android.widget.EditText.class).getText().toString());
            assertFalse(app.seenSince(seen), app.seenSince(seen).contains("menu 0 100"));
        }
    }

    @Test
    public void theListsHeaderMenuRunsTheActionsOfItsItemAndTheFilterNarrowsTheList() throws Exception {
        try (AppHarness app = start()) {
            Player player = app.server.player("02:00:00:00:00:01");
            openAlbum(app, "Silent Signals", "Zero Crossing");
            // The list's header row, showing album and artist, opens the album's actions.
            app.press("Silent Signals - The Quiet Frames");
            app.waitFor("the album's actions", () -> app.shows("Add to end") && app.shows("Play next"));
            app.press("Add to end");
            // Add to end queues the album's two songs in album order while the song list stays on
            // screen.
            app.waitFor("the album added, the list kept", () -> titles(app, player).equals("[Zero Crossing, Header Sync]")
                    && app.shows("Zero Crossing") && !app.shows("Add to end"));
            back(app);
            back(app);
            app.waitFor("my music", () -> app.shows("Artists"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte") && app.shows("The Quiet Frames"));
            // Typing in the Search field sends a server search, and only the matching artist is
            // left.
            app.type("Search", "lena");
            app.waitFor("the artists found", () -> listTexts(app).equals("[Lena Byte]")
                    && app.server.seen.toString().contains("search:lena"));
            android.widget.EditText filter = find(app, android.widget.EditText.class);
            // The second child of the filter's parent is pressed. It empties the field and brings
            // the full artist list back.
            pressView(app, ((ViewGroup) filter.getParent()).getChildAt(1));
            app.waitFor("all artists", () -> listTexts(app).equals("[Lena Byte, The Quiet Frames]"));
            assertEquals("", filter.getText().toString());
        }
    }

    @Test
    public void musicSourceMovesThePlayerToTheOtherServerAndFollowsIt() throws Exception {
        // A second server on a free port; the finally block stops it.
        MusicServer other = MusicServer.start(0, null, null);
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // the server finds (service start, connect) renew the source list: the item is
            // handed to it after them
            AtomicInteger finds = new AtomicInteger();
            IntentFilter found = new IntentFilter("com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS");
            found.addAction("com.garmerex.android.squeezectrl.DISCOVERY_ERROR");
            found.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
            LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finds.incrementAndGet();
                }
            }, found);
            app.launch();
            // The static menuManager is read by reflection, and the hand-made item is added
            // through it.
            MenuManager menus = (MenuManager) field(ServerManager.class, "menuManager");
            // The home menu, at least two finds and no source task still running must all hold
            // before the item is added.
            app.waitFor("the home menu and the finds", () -> app.shows("My Music") && finds.get() >= 2
                    && (menus.sourceTask == null || menus.sourceTask.getStatus() == AsyncTask.Status.FINISHED));
            // A server entry for the second server, on the same host and at its own port.
            ServerInfo info = new ServerInfo("Other Stand-in", MusicServer.HOST, String.valueOf(other.port));
            // a find of the other server lists no source: both are on the loopback address, and
            // the source list takes site-local servers only
            ServerManager.discoveredServers.add(info);
            assertTrue(MenuManager.buildSourceList(ServerManager.getSqueezeCmd()).isEmpty());
            // so the source list is handed the item as it builds it for a site-local server
            Map<String, Object> join = new HashMap<>(), actions = new HashMap<>(), item = new HashMap<>();
            join.put("cmd", new String[]{"connect", info.host});
            join.put("nextWindow", "home");
            actions.put("do", join);
            item.put("actions", actions);
            item.put("node", "source");
            item.put("id", "source_" + info.host);
            item.put("isANode", 0L);
            item.put("text", info.name);
            item.put("weight", 400L);
            item.put("server", info);
            // The item is added along with the source node, so Music Source appears in the home
            // menu with the item as its child.
            menus.updateMenu(new Object[]{item, MenuManager.buildSourceNode(menus)}, "add");
            app.waitFor("the source node", () -> scrolledTo(app, "Music Source"));
            app.press("Music Source");
            app.waitFor("the sources", () -> app.shows("Other Stand-in"));
            app.press("Other Stand-in");
            // The player must now show from the other server, and that server must have recorded
            // the player's menu request.
            app.waitFor("the player on the other server", () -> app.shows("Settings") && app.shows("Living Room")
                    && app.shows("Other Stand-in") && other.seen.contains("request [02:00:00:00:00:01] menu 0 100 direct:1"));
            List<String> seen = new ArrayList<>(app.server.seen);
            // The connect was sent to the first server on behalf of this player.
            int connect = seen.indexOf("request [02:00:00:00:00:01] connect 127.0.0.1 useContextMenu:1");
            assertTrue(seen.toString(), connect >= 0);
            // the old server's other player was not chosen on the way
            assertFalse(seen.toString(), seen.subList(connect, seen.size()).stream().anyMatch(s -> s.startsWith("request [02:00:00:00:00:02]")));
            // Once the player has moved, the first server no longer holds it.
            assertEquals(null, app.server.player("02:00:00:00:00:01"));
        } finally {
            other.stop();
        }
    }

    /**
     * field(...) returns the value of a static field through reflection; get(null) works only for
     * static fields.
     */
    private static Object field(Class<?> owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A tap on the row opens its choices; one is picked. A menu update from the server that
     * comes with the tap closes them, so the row is tapped again then.
     */
    private static void choose(AppHarness app, String row, String choice) throws InterruptedException {
        // At most five taps; after each it waits up to two seconds, idling the main looper every
        // 20 ms, for the choice to show.
        for (int tries = 0; !app.shows(choice); tries++) {
            assertTrue("no choices of " + row + ": " + app.screenTexts(), tries < 5);
            app.press(row);
            for (long end = System.currentTimeMillis() + 2000; !app.shows(choice) && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                app.idle();
            }
        }
        app.press(choice);
    }

    /** Whether a row shows the text, once the list is scrolled to it. */
    private static boolean scrolledTo(AppHarness app, String text) {
        // scrollTo fails with an AssertionError when the text isn't in the list. That is taken as
        // not shown, so this can be polled inside waitFor.
        try {
            app.scrollTo(text);
        } catch (AssertionError e) {
            // not in the list (yet)
        }
        return app.shows(text);
    }

    /** Scrolls the list until a row shows the text. */
    static void showRow(AppHarness app, String text) {
        try {
            app.scrollTo(text);
        } catch (AssertionError e) {
            // The failure is passed on only when the text isn't on screen already, e.g. a row that
            // shows but can't be scrolled to.
            if (!app.shows(text)) throw e;
        }
    }

    /** The first shown view of this type, in the top-most window that has one. */
    static <T extends View> T find(AppHarness app, Class<T> type) {
        // Windows are searched from last to first, so a dialog above the activity is searched
        // before the activity's own views.
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            T found = find(windows.get(i), type);
            if (found != null) return found;
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the screen: " + app.screenTexts());
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Hidden views, and everything under them, are skipped.
        if (!v.isShown()) return null;
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // WindowManagerGlobal's private list of window roots, copied so windows opened or
            // closed later don't change the list being walked.
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void openArtist(AppHarness app) throws InterruptedException {
        app.press("My Music");
        app.waitFor("my music", () -> app.shows("Artists"));
        app.press("Artists");
        openArtistShown(app);
    }

    private static void openArtistShown(AppHarness app) throws InterruptedException {
        app.waitFor("the artists", () -> app.shows("The Quiet Frames"));
        pressUntil(app, "The Quiet Frames", () -> app.shows("Null Samples") && app.shows("Silent Signals"));
    }

    /**
     * Taps until the condition holds: a list that takes its reloaded rows as the tap comes drops
     * it (its rows have no place until laid out again), and a user taps again.
     */
    private static void pressUntil(AppHarness app, String text, BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("no response to " + text + ": " + app.screenTexts(), tries < 5);
            app.press(text);
            for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                app.idle();
            }
        }
    }

    static void openAlbum(AppHarness app, String album, String track) throws InterruptedException {
        app.press("My Music");
        app.waitFor("my music", () -> app.shows("Albums"));
        app.press("Albums");
        app.waitFor("the albums", () -> app.shows(album));
        app.press(album);
        app.waitFor("the album's songs", () -> app.shows(track));
    }

    private static void nextWindow(AppHarness app, String window) {
        // The same local broadcast the app acts on for a nextWindow value, sent with the activity
        // as context.
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(
                new Intent("com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW").putExtra("nextWindow", window));
        app.idle();
    }

    /** The titles of the player's queue, read under the stand-in's lock. */
    /** The first row of the content list shown. */
    private static Object firstRow(AppHarness app) {
        Fragment list = app.activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
        // null when the container holds no BaseListFragment. reloaded compares the identity of the
        // row object returned here.
        return list instanceof BaseListFragment ? ((BaseListFragment) list).getNowPlayingItems().get(0) : null;
    }

    /** The list has taken new rows since its first row was that one, and laid them out. */
    private static boolean reloaded(AppHarness app, Object row) {
        Object now = firstRow(app);
        RecyclerView list = app.activity.findViewById(R.id.list_container).findViewById(R.id.list);
        // The identity of the first row, not its equality, marks a fresh load. No pending adapter
        // updates means the new rows are laid out.
        return now != null && now != row && list != null && !list.hasPendingAdapterUpdates();
    }

    static String titles(AppHarness app, Player player) {
        List<String> titles = new ArrayList<>();
        // The queue is copied while holding the server object's monitor, so the walk doesn't
        // overlap server code that locks it.
        synchronized (app.server) {
            for (Library.Track t : player.queue) titles.add(t.title);
        }
        return titles.toString();
    }

    static int panel(AppHarness app) {
        // The tests read panel 0 as the list and panel 1 as now playing.
        return ((SlidingLinearLayout) app.activity.findViewById(R.id.view_holder)).getCurrentPanelIdx();
    }

    /** The texts of the rows of the content list shown. */
    static String listTexts(AppHarness app) {
        RecyclerView list = app.activity.findViewById(R.id.list_container).findViewById(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // A row with a title view uses it, the rest fall back to their plain text view; hidden
            // texts are left out.
            View title = list.getChildAt(i).findViewById(R.id.text_title);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.text);
            if (title != null && title.isShown()) texts.add(((android.widget.TextView) title).getText().toString());
        }
        return texts.toString();
    }

    /** The add button of the shown row with this text. */
    static View addButton(AppHarness app, String text) {
        View row = rowOf(app.activity.getWindow().getDecorView(), text);
        assertTrue("no row " + text + ": " + app.screenTexts(), row != null);
        // The image button inside the matched row is the one that gets tapped or long-pressed.
        return row.findViewById(R.id.image_button);
    }

    private static View rowOf(View v, String text) {
        // A RecyclerView's rows are tested before descending further, so the row returned is the
        // whole list row holding the text, not the text view itself.
        if (v instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) v).getChildCount(); i++) {
                View row = ((RecyclerView) v).getChildAt(i);
                if (row.isShown() && hasText(row, text)) return row;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = rowOf(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        // contentEquals compares character content, so styled text with the same characters
        // matches too.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** A touch held past the long-press time. */
    static void longPressView(AppHarness app, View v) {
        assertTrue("not shown: " + v, v != null && v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms of main looper time between down and up passes the platform's long-press timeout,
        // so the long click fires while the touch is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    static void back(AppHarness app) {
        // onBackPressed is called directly, then idling lets the back navigation finish before the
        // caller checks.
        app.activity.onBackPressed();
        app.idle();
    }

    private static View upButton(AppHarness app) {
        // null when no view carries the "Navigate up" content description.
        return find(app.activity.getWindow().getDecorView(), "Navigate up");
    }

    private static boolean upShown(AppHarness app) {
        View up = upButton(app);
        return up != null && up.isShown();
    }

    private static View find(View v, String description) {
        // Content descriptions are compared by characters, and the first match in depth-first
        // order wins.
        if (v.getContentDescription() != null && description.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap in the middle of the view, as a user makes it. */
    static void pressView(AppHarness app, View v) {
        pressView(app, v, 0.5f);
    }

    /** A tap on the view, at this share of its width. */
    static void pressView(AppHarness app, View v, float across) {
        assertTrue("not shown: " + v, v != null && v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * across, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time, with the up 50 ms later: short enough to count as a
        // tap, not a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }
}
