/*
 * Robolectric tests of the playlist panel, the app's copy of a player's queue, shown in a
 * RecyclerView. library and harness point the harness's server at a generated folder of MP3s.
 * playlist brings the app to panel 2 with the queue loaded and paused at a given index. rows,
 * titles and row read the list's children, queue reads the server's copy of the queue, and local
 * reads PlaylistManager's static copy. waitForRows and agree wait until these views agree.
 * Gestures come from NowPlayingTest's helpers and holdAndDrag. The last three tests check
 * SelectionTracker, SectionIndexedAdapter and PlaylistFragment.buildCmdArray without the app.
 */
package com.garmerex.android.squeezectrl;

import static com.garmerex.android.squeezectrl.NowPlayingTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.adapter.MenuListAdapter;
import com.garmerex.android.squeezectrl.adapter.SectionIndexedAdapter;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.Player;

/** The queue on a phone: pages, tap to play, swipe to delete, drag to move, header menu, context menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A library of n songs ("Song 001" ...) on one album, made from a song of the stand-in's. */
    File library(int n) throws Exception {
        // newFolder fails if the folder already exists, so library can be called only once per
        // test.
        File dir = folder.newFolder("music");
        for (int i = 1; i <= n; i++) {
            // Each file is rewritten from the same source song with new tags: n = 120 gives
            // 001.mp3 to 120.mp3, titled "Song 001" to "Song 120", with track numbers 1 to 120.
            Mp3File mp3 = new Mp3File(new File("stubs/server/music/01-zero-crossing.mp3"));
            ID3v2 tag = mp3.getId3v2Tag();
            tag.setTitle(String.format("Song %03d", i));
            tag.setTrack(String.valueOf(i));
            tag.setAlbum("Long Album");
            mp3.save(new File(dir, String.format("%03d.mp3", i)).getPath());
        }
        return dir;
    }

    /** The app with the stand-in on this library folder. */
    static AppHarness harness(File music) throws Exception {
        // The property must be read while the harness is built, since it is cleared right after.
        // The finally clears it even when construction throws, so later tests get the default
        // library.
        System.setProperty("server.music", music.getPath());
        try {
            return new AppHarness(null, null).useServerSetting().notFirstRun();
        } finally {
            System.clearProperty("server.music");
        }
    }

    /** The home menu, then the queue of all songs paused at index, then the playlist panel as a user opens it. */
    static Player playlist(AppHarness app, int index) throws InterruptedException {
        Player p = app.server.players.get(0);
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music"));
        app.server.command(p.id, "playlistcontrol", "cmd:load", "play_index:" + index);
        // playing before the pause: a pause that comes in the same millisecond as the display
        // message of the load may lose to it (SqueezeCmd.isPlaying)
        app.waitFor("the track playing", () -> PlaylistManager.getCurrentIndex() == index
                && NowPlayingTest.icon(app.activity.findViewById(R.id.footer_play)) == R.drawable.pause);
        // paused, so that the current track stays and the server sends nothing more
        app.server.command(p.id, "pause");
        // The whole library is queued, so the server's track count is the expected queue length.
        int n = app.server.library.tracks.size();
        app.waitFor("the queue", () -> PlaylistManager.getTrackCount() == n && PlaylistManager.getCurrentIndex() == index
                && NowPlayingTest.icon(app.activity.findViewById(R.id.footer_play)) == R.drawable.play);
        // The same menu item is chosen twice, and the wait below expects panel 2, the playlist,
        // with its header.
        app.chooseMenuItem(R.id.now_playing);
        app.chooseMenuItem(R.id.now_playing);
        app.waitFor("the playlist panel", () -> NowPlayingTest.panel(app) == 2 && app.shows("Current Playlist"));
        return p;
    }

    static RecyclerView list(AppHarness app) {
        return app.activity.findViewById(R.id.playlist);
    }

    /** The rows the list shows: title, with " *" on the highlighted one. */
    static List<String> rows(AppHarness app) {
        List<String> out = new ArrayList<>();
        RecyclerView list = list(app);
        // The highlight colour of the current row, read with no theme.
        int current = app.activity.getResources().getColor(R.color.playlist_current, null);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildAdapterPosition(row) == RecyclerView.NO_POSITION) continue; // on its way out
            View holder = row.findViewById(R.id.item_holder);
            String title = ((TextView) row.findViewById(R.id.text_title)).getText().toString();
            // A row counts as lit only if its holder's background is a ColorDrawable of exactly
            // that colour; any other background counts as not lit.
            boolean lit = holder.getBackground() instanceof ColorDrawable && ((ColorDrawable) holder.getBackground()).getColor() == current;
            out.add(title + (lit ? " *" : ""));
        }
        return out;
    }

    /** The row view showing this title. */
    static View row(AppHarness app, String title) {
        RecyclerView list = list(app);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAdapterPosition(list.getChildAt(i)) != RecyclerView.NO_POSITION
                    && texts(list.getChildAt(i)).contains(title)) return list.getChildAt(i);
        // On failure, the message lists every row that is shown.
        throw new AssertionError("no row " + title + " in " + rows(app));
    }

    /** The titles of the player's queue, as the stand-in holds it. */
    static List<String> queue(AppHarness app, Player p) {
        List<String> out = new ArrayList<>();
        // The copy is made while holding the server object's monitor, so it cannot interleave with
        // code synchronized on that object.
        synchronized (app.server) {
            for (server.Library.Track t : p.queue) out.add(t.title);
        }
        return out;
    }

    static void waitForRows(AppHarness app, Player p) throws InterruptedException {
        // The rows shown are taken as queue positions 0 onwards. The wait needs no pending adapter
        // updates, at least one row, no "Loading…" placeholder, and both the server's and the
        // app's queues starting with the shown titles.
        app.waitFor("the rows of the queue", () -> !list(app).hasPendingAdapterUpdates() && !rows(app).isEmpty()
                && !rows(app).contains("Loading…") && queue(app, p).subList(0, rows(app).size()).equals(titles(app))
                && local().subList(0, rows(app).size()).equals(titles(app)));
    }

    /** The titles of the rows shown. */
    static List<String> titles(AppHarness app) {
        List<String> out = new ArrayList<>();
        // The " *" highlight marker is removed, leaving titles that can be compared with the
        // queues.
        for (String r : rows(app)) out.add(r.replace(" *", ""));
        return out;
    }

    /** Scrolls the list to a position until it shows the row loaded. */
    static void showRow(AppHarness app, int position, String title) throws InterruptedException {
        app.waitFor(title, () -> {
            // The scroll is repeated on every poll, because the row's page may still be loading
            // and the first layout may not show it.
            list(app).scrollToPosition(position);
            return titles(app).contains(title);
        });
    }

    @Test
    public void showsTheQueueInPagesAroundTheCurrentTrackAndFollowsTheServer() throws Exception {
        try (AppHarness app = harness(library(120))) {
            Player p = playlist(app, 110);
            // Index 110 is the 111th song, so "Song 111" carries the highlight.
            app.waitFor("the current track", () -> rows(app).contains("Song 111 *"));
            // Counts the status requests for pages in the whole log: the split gives one more
            // piece than there are matches, so 3 pieces mean 2 requests.
            int pages = app.seenSince(0).split("status \\d+ \\d+ tags:").length - 1;
            assertTrue(app.server.seen.toString(), pages >= 2);
            // Scrolling to the top makes the app fetch the first page, far from the current track.
            showRow(app, 0, "Song 001");
            // the server adds a track, then moves on
            app.server.command(p.id, "playlist", "add", "http://127.0.0.1/extra", "Extra Song");
            // 120 songs plus the added one gives 121; its position is 120.
            app.waitFor("the added track", () -> list(app).getAdapter().getItemCount() == 121);
            showRow(app, 120, "Extra Song");
            app.server.command(p.id, "playlist", "index", 2);
            // Index 2 is the third song, "Song 003".
            app.waitFor("the new current track", () -> rows(app).contains("Song 003 *"));
        }
    }

    @Test
    public void aTapPlaysTheTrackOrAsksToPlayItNowOrNext() throws Exception {
        // The default library has six songs, so row "Padding Bit" is index 2.
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = playlist(app, 0);
            // With the action menu off, a tap plays the row at once.
            NowPlayingTest.prefs(app).edit().putBoolean("playlistActionMenu", false).apply();
            waitForRows(app, p);
            NowPlayingTest.tap(app, row(app, "Padding Bit"));
            app.waitFor("the tapped track", () -> p.index == 2 && rows(app).contains("Padding Bit *"));
            NowPlayingTest.prefs(app).edit().putBoolean("playlistActionMenu", true).apply();
            NowPlayingTest.tap(app, row(app, "Zero Crossing"));
            app.press("Play after the current song");
            // With Padding Bit current at index 2, "Play after" moves Zero Crossing from 0 to just
            // after it, which shifts Header Sync and Padding Bit up by one.
            app.waitFor("the track after the current one", () -> queue(app, p).equals(List.of("Header Sync", "Padding Bit",
                    "Zero Crossing", "Frame Count", "Side Info", "Main Data")) && titles(app).equals(queue(app, p).subList(0, titles(app).size())));
            NowPlayingTest.tap(app, row(app, "Frame Count"));
            app.press("Play now");
            // After that move, Frame Count is at index 3.
            app.waitFor("the track played now", () -> p.index == 3 && rows(app).contains("Frame Count *"));
        }
    }

    /** The middle of a row where the list lays it out (an animation may still move it). */
    static float[] place(AppHarness app, View row) {
        int[] at = new int[2];
        list(app).getLocationInWindow(at);
        // Uses the row's laid-out top and left inside the list, not its place in the window, so a
        // translation left by an animation does not shift the touch point.
        return new float[]{at[0] + row.getLeft() + row.getWidth() / 2f, at[1] + row.getTop() + row.getHeight() / 2f};
    }

    /** A long press held past the long-press time, then a drag to y and a drop. */
    static void holdAndDrag(AppHarness app, View row, float y) {
        View root = app.activity.getWindow().getDecorView();
        float[] from = place(app, row);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        // Held without moving for the long-press timeout plus 100 ms, so the long press fires
        // before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Then 10 moves, 50 ms apart, take the row in a straight line from its middle to y.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from[0], from[1] + (y - from[1]) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, from[0], y, 0));
        app.idle();
    }

    @Test
    public void aSwipedRowIsDeletedAndADraggedRowMoves() throws Exception {
        // frames at their real pace: the list scrolls by itself while a row is held at its edge
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = playlist(app, 0);
            waitForRows(app, p);
            View padding = row(app, "Padding Bit");
            float[] c = NowPlayingTest.centre(padding);
            // A 220-pixel drag to the left, starting 100 pixels right of the row's middle: 8 moves
            // over 300 ms.
            NowPlayingTest.drag(app, c[0] + 100, c[1], c[0] - 120, c[1], 8, 300);
            app.waitFor("the delete bar", () -> texts(padding).contains("Delete"));
            // The swipe opened the row's delete bar and did not move the panels.
            assertEquals(2, NowPlayingTest.panel(app));
            NowPlayingTest.tap(app, padding.findViewById(R.id.delete));
            // The row count drops to 5 at the tap itself, before the server has taken the delete.
            assertEquals(5, list(app).getAdapter().getItemCount());
            app.waitFor("the deleted track", () -> queue(app, p).equals(List.of("Zero Crossing", "Header Sync", "Frame Count", "Side Info", "Main Data")));
            // the server's list change for the delete is taken first: taken during the drag, it would end the drag
            java.lang.reflect.Field pendingField = PlaylistManager.class.getDeclaredField("pendingChanges");
            pendingField.setAccessible(true);
            java.util.Collection<?> pending = (java.util.Collection<?>) pendingField.get(null);
            app.waitFor("the delete's list change", pending::isEmpty);
            waitForRows(app, p);
            // Frame Count held and dragged up to the top
            holdAndDrag(app, row(app, "Frame Count"), place(app, row(app, "Zero Crossing"))[1] - 10);
            app.waitFor("the moved track", () -> queue(app, p).equals(List.of("Frame Count", "Zero Crossing", "Header Sync", "Side Info", "Main Data")));
            waitForRows(app, p);
            // Zero Crossing was the current track at index 0. After the move it is at index 1, and
            // the highlight has followed it.
            app.waitFor("the highlight on the moved current track", () -> rows(app).contains("Zero Crossing *"));
        } finally {
            // Always reset, so the paused choreographer and its 16 ms frame delay do not carry
            // over into later tests.
            ShadowChoreographer.reset();
        }
    }

    static server.Library.Named saved(AppHarness app, String name) {
        for (server.Library.Named pl : app.server.library.playlists) if (pl.name.equals(name)) return pl;
        // null when the server has no saved playlist of that name.
        return null;
    }

    static List<String> titles(List<server.Library.Track> tracks) {
        List<String> out = new ArrayList<>();
        for (server.Library.Track t : tracks) out.add(t.title);
        return out;
    }

    /** Opens the playlist's header menu and taps an entry. */
    static void menu(AppHarness app, String entry) throws InterruptedException {
        // A tap on the header's title opens its menu.
        app.press("Current Playlist");
        app.waitFor("the header menu", () -> app.shows(entry));
        app.press(entry);
    }

    @Test
    public void theHeaderMenuSavesDeletesSeveralAndClears() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = playlist(app, 0);
            waitForRows(app, p);
            // an empty name saves nothing
            int seen = app.server.seen.size();
            menu(app, "Save playlist");
            app.waitFor("the name dialog", () -> app.shows("Enter a name for the playlist"));
            app.type(null, "");
            app.press("OK");
            menu(app, "Save playlist");
            app.waitFor("the name dialog", () -> app.shows("Enter a name for the playlist"));
            app.type(null, "Mix");
            app.press("OK");
            app.waitFor("the saved queue", () -> saved(app, "Mix") != null && titles(saved(app, "Mix").tracks).equals(queue(app, p)));
            // Exactly one command carrying "search:" since the mark: the save as "Mix" sent one,
            // and the empty name sent none.
            assertEquals(1, app.seenSince(seen).split("search:").length - 1);
            // two songs deleted in the selection mode
            menu(app, "Delete songs");
            app.waitFor("the selection mode", () -> app.shows("Delete"));
            NowPlayingTest.tap(app, row(app, "Header Sync"));
            NowPlayingTest.tap(app, row(app, "Frame Count"));
            app.press("Delete");
            // Two rows go at the tap itself, leaving 4 of the 6.
            assertEquals(4, list(app).getAdapter().getItemCount());
            app.waitFor("the deleted tracks", () -> queue(app, p).equals(List.of("Zero Crossing", "Padding Bit", "Side Info", "Main Data")));
            waitForRows(app, p);
            // Still 4 once the server has caught up, so its list change brings back neither
            // deleted row.
            assertEquals(4, list(app).getAdapter().getItemCount());
            // the name again: declined, then confirmed
            menu(app, "Save playlist");
            app.waitFor("the name dialog", () -> app.shows("Enter a name for the playlist"));
            app.type(null, "Mix");
            app.press("OK");
            // An existing name asks first. Cancel returns to the name dialog, and OK replaces the
            // playlist.
            app.waitFor("the question", () -> app.shows("\"Mix\" already exists. Replace it?"));
            app.press("Cancel");
            app.waitFor("the name asked again", () -> app.shows("Enter a name for the playlist"));
            app.type(null, "Mix");
            app.press("OK");
            app.waitFor("the question", () -> app.shows("\"Mix\" already exists. Replace it?"));
            app.press("OK");
            // The replaced playlist holds the current four-track queue.
            app.waitFor("the replaced playlist", () -> saved(app, "Mix") != null && titles(saved(app, "Mix").tracks).equals(queue(app, p)));
            // cleared after the question
            menu(app, "Clear playlist");
            app.waitFor("the question", () -> app.shows("Are you sure?"));
            app.press("OK");
            app.waitFor("the empty queue", () -> p.queue.isEmpty() && list(app).getAdapter().getItemCount() == 0 && rows(app).isEmpty());
        }
    }

    @Test
    public void theContextMenuOfATrackActsOnIt() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = playlist(app, 0);
            waitForRows(app, p);
            // The row's image button opens that track's context menu.
            NowPlayingTest.tap(app, row(app, "Padding Bit").findViewById(R.id.image_button));
            app.waitFor("the context menu", () -> app.shows("Add to favorites") && app.shows("Download song"));
            int from = app.server.seen.size();
            app.press("Add to favorites");
            // the app reloads the queue after an action of a track's menu
            app.waitFor("the favorite", () -> app.server.library.favorites.stream().anyMatch(f -> f.name.equals("Padding Bit"))
                    && app.seenSince(from).contains("status 0 "));
            waitForRows(app, p);
            NowPlayingTest.tap(app, row(app, "Header Sync").findViewById(R.id.image_button));
            app.waitFor("the context menu", () -> app.shows("Remove from playlist"));
            app.press("Remove from playlist");
            app.waitFor("the removed track", () -> queue(app, p).equals(List.of("Zero Crossing", "Padding Bit", "Frame Count", "Side Info", "Main Data")));
            waitForRows(app, p);
            NowPlayingTest.tap(app, row(app, "Frame Count").findViewById(R.id.image_button));
            app.waitFor("the context menu", () -> app.shows("Play this song"));
            app.press("Play this song");
            // Header Sync was removed earlier, so Frame Count is now at index 2.
            app.waitFor("the track played", () -> p.index == 2 && "play".equals(p.mode));
        }
    }

    /** The titles of the queue the app holds. */
    static List<String> local() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < PlaylistManager.getTrackCount(); i++) {
            // getTrack can return null for a position, and a null title never equals an expected
            // title.
            java.util.Map<String, Object> t = PlaylistManager.getTrack(i);
            out.add(t == null ? null : (String) t.get("song_title"));
        }
        return out;
    }

    static void agree(AppHarness app, Player p, List<String> expected) throws InterruptedException {
        // The server's queue, the app's queue and the current index must all agree.
        app.waitFor("the queue " + expected, () -> queue(app, p).equals(expected) && local().equals(expected)
                && PlaylistManager.getCurrentIndex() == p.index);
    }

    @Test
    public void movesAndDeletesKeepTheAppsQueueAndTheServersTogether() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            Player p = playlist(app, 2);
            waitForRows(app, p);
            // the server takes each change a while later, so the app's own arithmetic is read first
            app.server.stall = 300;
            // play next: a track after the current one
            PlaylistManager.moveAfterCurrent(5);
            agree(app, p, List.of("Zero Crossing", "Header Sync", "Padding Bit", "Main Data", "Frame Count", "Side Info"));
            // up across the current track, then down across it
            PlaylistManager.moveTrack(1, 4);
            List<String> q = List.of("Zero Crossing", "Frame Count", "Header Sync", "Padding Bit", "Main Data", "Side Info");
            assertEquals(q, local());
            agree(app, p, q);
            assertEquals(3, p.index);
            // Zero Crossing goes from 0 to 5, and the current Padding Bit moves back from 3 to 2.
            PlaylistManager.moveTrack(5, 0);
            q = List.of("Frame Count", "Header Sync", "Padding Bit", "Main Data", "Side Info", "Zero Crossing");
            assertEquals(q, local());
            agree(app, p, q);
            // before the current track: it moves down one
            PlaylistManager.deleteTrack(0);
            // Frame Count was before the current track, so Padding Bit goes from index 2 to 1.
            assertEquals(1, PlaylistManager.getCurrentIndex());
            agree(app, p, List.of("Header Sync", "Padding Bit", "Main Data", "Side Info", "Zero Crossing"));
            // The indices are unsorted and all refer to the list before any delete: 4 (Zero
            // Crossing), 0 (Header Sync) and 2 (Main Data). Only Header Sync was before Padding
            // Bit, so the current index goes from 1 to 0.
            PlaylistManager.deleteTracks(new int[]{4, 0, 2});
            assertEquals(0, PlaylistManager.getCurrentIndex());
            q = List.of("Padding Bit", "Side Info");
            assertEquals(q, local());
            agree(app, p, q);
        }
    }

    @Test
    public void pageWindowsAskForTheRowsNotYetAskedFor() {
        List<String> calls = new ArrayList<>();
        // Each callback is recorded: onRemoved as "loaded", for a row already asked for, and
        // onInserted as "ask", for a range to request. The 100 caps the size of a window.
        SelectionTracker pages = new SelectionTracker(new SelectionTracker.Callback() {
            public void onRemoved(int position) { calls.add("loaded " + position); }
            public void onInserted(int position, int items) { calls.add("ask " + position + "+" + items); }
        }, 100);
        pages.addRange(150, 0);
        pages.extendSelection(120, 140, false); // to the end, 30 rows
        pages.extendSelection(100, 140, false); // up to the rows asked for
        pages.extendSelection(0, 20, true); // upwards from 19
        pages.extendSelection(10, 12, false); // all asked for
        pages.extendSelection(20, 140, false); // at most 100
        // Rows 120 to 149 and 100 to 119 are asked for first, then 0 to 19, starting at 19 and
        // going up. Rows 10 and 11 come back as loaded. From 20, only 80 rows remain before the
        // rows already asked for at 100.
        assertEquals(List.of("ask 120+30", "ask 100+20", "ask 0+20", "loaded 10", "loaded 11", "ask 20+80"), calls);
        pages.addRange(10, 4);
        calls.clear();
        pages.extendSelection(150, 160, false);
        // After addRange(10, 4), rows 150 to 153 come back as loaded, and only 154 to 159 are
        // asked for.
        assertEquals(List.of("loaded 150", "loaded 151", "loaded 152", "loaded 153", "ask 154+6"), calls);
    }

    @Test
    public void sectionsSetEmptyLeaveNoTitlesOrPositionsBehind() {
        // The page callback is empty: only the section bookkeeping is checked.
        SectionIndexedAdapter rows = new SectionIndexedAdapter(new MenuListAdapter(RuntimeEnvironment.getApplication(), null), (page, size, up) -> { });
        rows.setSections(new Object[]{new Object[]{"A", 5}, new Object[]{"B", 3}});
        // Section 1, "B", starts after the 5 rows of "A".
        assertEquals(5, rows.getPositionForSection(1));
        rows.setSections(new Object[0]);
        // An empty set leaves a single " " title, and every section position goes back to 0.
        assertArrayEquals(new Object[]{" "}, rows.getSections());
        assertEquals(0, rows.getPositionForSection(1));
    }

    @Test
    public void anActionWithoutItsCommandBuildsAnEmptyOne() {
        Map<String, Object> more = new HashMap<>(Map.of("params", new HashMap<>(Map.of("menu", "track"))));
        // The "more" map's params have a menu but no command, so the command array built from it
        // has no entries.
        assertEquals(0, PlaylistFragment.buildCmdArray(more, null, 0, 200).length);
    }
}
