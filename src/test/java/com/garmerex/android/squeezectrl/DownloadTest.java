/*
 * Robolectric tests drive the app through AppHarness and its test server to check downloads of
 * songs, albums and the queue, the download manager screen, and what happens to a finished file.
 * Some helpers steer the UI: the panels, a row's context menu, and the back key on a dialog.
 * Others play Android's part: request() finds a pending DownloadManager request by its path,
 * fetch() performs it over HTTP and marks it successful, Scanner records media scans and answers
 * them only when told, and Downloads reports where a finished download was written. Each test
 * enqueues through the UI, waits for the request, fetches it, then waits for toasts, scans or
 * inserts, in that order. Scanner.scans is static state shared across tests, so the test that
 * reads it clears it first.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.download.Id3Tags;
import com.garmerex.android.squeezectrl.download.SongDownload;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Downloads: songs, albums and the queue; the download manager; the finished file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The player every server command in these tests is sent to.
     */
    private static final String LIVING = "02:00:00:00:00:01";

    /**
     * Blocks until both home entries are on screen, so each test starts from the home menu; it
     * returns the same harness so it can sit in a try-with-resources.
     */
    private static AppHarness started(AppHarness app) throws InterruptedException {
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Radio"));
        return app;
    }

    /** The row of a list that shows this text. */
    private static View row(View list, String text) {
        // The loop climbs parents until it reaches the direct child of a RecyclerView, which is
        // the list item, so the text must lie inside a RecyclerView row.
        View row = ScreensTest.viewWithText(list, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The playlist panel, then the context menu of the song's row there. */
    private static void songMenu(AppHarness app, String song) throws InterruptedException {
        View playlist = app.activity.findViewById(R.id.playlist_fragment);
        SlidingLinearLayout panels = app.activity.findViewById(R.id.view_holder);
        // Each now_playing press moves one panel to the right, so from panel 0 this presses twice
        // (to 1, then 2), and from panel 2 it presses not at all.
        for (int panel = panels.getCurrentPanelIdx() + 1; panel <= 2; panel++) {
            app.chooseMenuItem(R.id.now_playing);
            // A copy of the loop index, because the lambda can capture only an effectively final
            // local.
            int next = panel;
            app.waitFor("panel " + panel, () -> panels.getCurrentPanelIdx() == next);
        }
        app.waitFor("the song in the playlist", () -> app.screenTexts().contains(song));
        // The row's image button opens that row's context menu, which callers then read or press.
        BrowseTest.pressView(app, row(playlist, song).findViewById(R.id.image_button));
    }

    /** A song's Download song, chosen from the menu of its row in the playlist. */
    private static void downloadSong(AppHarness app, String song) throws InterruptedException {
        songMenu(app, song);
        // Waits for the entry before pressing it, because the menu opens asynchronously.
        app.waitFor("the song's menu", () -> app.shows("Download song"));
        app.press("Download song");
    }

    private static String toast() {
        // May be null before any toast, which is why callers write the literal first in equals.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The stand-in's songs of album 1 and Padding Bit in the queue, all three queued for download from its menu. */
    private static void queueThree(AppHarness app) throws InterruptedException {
        // Album 1 holds two songs, and track 3 makes the third, which matches the three-song toast
        // awaited at the end.
        app.server.command(LIVING, "playlistcontrol", "cmd:load", "album_id:1");
        app.server.command(LIVING, "playlistcontrol", "cmd:add", "track_id:3");
        // Opening and closing a song's menu only serves to bring the playlist panel into view, so
        // that its Current Playlist header can be pressed.
        songMenu(app, "Padding Bit");
        back(app, "context_menu");
        app.press("Current Playlist");
        app.waitFor("its menu", () -> app.shows("Download playlist"));
        app.press("Download playlist");
        app.waitFor("the toast", () -> "3 songs queued for download".equals(toast()));
    }

    /** The back key on the dialog shown under this tag. */
    private static void back(AppHarness app, String tag) throws InterruptedException {
        // The fragment is attached asynchronously, so the lookup below would return null without
        // this wait.
        app.waitFor(tag, () -> app.activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        View decor = ((androidx.fragment.app.DialogFragment) app.activity.getSupportFragmentManager().findFragmentByTag(tag))
                .requireDialog().getWindow().getDecorView();
        // Both down and up are sent, as a real key press would send them, and idle() then runs the
        // dismissal queued on the main looper.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.idle();
    }

    /** The system's download of the request for this path, as the app enqueued it. */
    private static DownloadManager.Request request(AppHarness app, String path) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Scans the ids 0 to 99 only. Successful requests are skipped, so once a path has been
        // fetched it reads as not pending until the app enqueues it again.
        for (long id = 0; id < 100; id++) {
            DownloadManager.Request r = downloads.getRequest(id);
            if (r != null && shadowOf(r).getUri().getPath().equals(path)
                    && shadowOf(r).getStatus() != DownloadManager.STATUS_SUCCESSFUL) return r;
        }
        return null;
    }

    /**
     * Android's part in a download: the request's URL fetched from the stand-in with the request's
     * headers, written to its destination and reported done.
     */
    private static byte[] fetch(DownloadManager.Request request) throws IOException {
        ShadowDownloadManager.ShadowRequest r = shadowOf(request);
        // The request's own headers are copied onto the connection, so any Authorization the app
        // set reaches the server exactly as it was enqueued.
        HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        for (Pair<String, String> header : r.getRequestHeaders()) c.setRequestProperty(header.first, header.second);
        byte[] body;
        try (InputStream in = c.getInputStream()) {
            body = in.readAllBytes();
        }
        // The parent directories are created first, because Files.write fails when they are
        // missing.
        File to = new File(r.getDestination().getPath());
        to.getParentFile().mkdirs();
        Files.write(to.toPath(), body);
        // Equal total and done sizes plus the successful status let the app's own DownloadManager
        // queries see a complete download.
        r.setTotalSize(body.length);
        r.setBytesSoFar(body.length);
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return body;
    }

    /** The start/stop button of the download manager's row with this title. */
    private static Button button(Activity manager, String title) {
        // Assumes the title text sits in a RecyclerView row that holds the start_stop button.
        return row(manager.findViewById(android.R.id.content), title).findViewById(R.id.start_stop);
    }

    /** An entry of the download manager's options menu. */
    private static void option(AppHarness app, Activity manager, String title) {
        // Builds the options menu afresh on each call and selects every item whose title matches,
        // so an unknown title does nothing beyond idling.
        Menu menu = new RoboMenu(manager);
        manager.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) manager.onOptionsItemSelected(menu.getItem(i));
        app.idle();
    }

    /** The titles the download manager lists, each with its button, and its progress while it runs. */
    private static List<String> downloads(Activity manager) {
        // Assumes the list is the first child of the content view; only rows laid out as children
        // are counted.
        RecyclerView list = (RecyclerView) ((ViewGroup) manager.findViewById(android.R.id.content)).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Button b = row.findViewById(R.id.start_stop);
            ProgressBar p = row.findViewById(R.id.download_progress);
            // Entries read like "Zero Crossing Stop 50%" for a running row, "Header Sync Start"
            // for one that waits, and plain "Zero Crossing" once it has finished and both controls
            // are hidden.
            out.add(((TextView) row.findViewById(R.id.title)).getText() + (b.isShown() ? " " + b.getText() : "")
                    + (p.isShown() ? " " + p.getProgress() + "%" : ""));
        }
        return out;
    }

    /** The Delete of a row's menu, chosen from its overflow button. */
    private static void delete(AppHarness app, Activity manager, String title) {
        Toolbar bar = row(manager.findViewById(android.R.id.content), title).findViewById(R.id.toolbar);
        // The toolbar's last child is taken as its action menu view, and that view's last child as
        // the overflow button that opens the Delete entry.
        ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        BrowseTest.pressView(app, actions.getChildAt(actions.getChildCount() - 1));
        app.press("Delete");
    }

    @Test
    public void anAlbumFromTheAlbumListAfterAQuestionForItsManySongs() throws Exception {
        // The server's music is copied into a temporary directory, so the extra copies never touch
        // the stubs folder.
        File music = Files.createTempDirectory("music").toFile();
        for (File f : new File("stubs/server/music").listFiles())
            Files.copy(f.toPath(), new File(music, f.getName()).toPath());
        // Each copy has a new name, so the album grows to 21 songs.
        for (int i = 0; i < 19; i++) // Bit Reservoir: 21 songs
            Files.copy(new File(music, "05-side-info.mp3").toPath(), new File(music, "07-copy-" + i + ".mp3").toPath());
        // The server reads this property when it starts. It is cleared right after the start so
        // later tests are not affected, and cleared again in finally in case the start throws.
        System.setProperty("server.music", music.getPath());
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            System.clearProperty("server.music");
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Albums"));
            app.press("Albums");
            app.waitFor("the albums", () -> app.shows("Bit Reservoir"));
            View list = app.activity.findViewById(R.id.list_container);
            // A long press on the row's button opens the album's menu from the album list.
            BrowseTest.longPressView(app, row(list, "Bit Reservoir").findViewById(R.id.image_button));
            app.waitFor("the album's menu", () -> app.shows("Download album"));
            app.press("Download album");
            // A large album asks for confirmation before anything is queued.
            app.waitFor("the question", () -> app.shows("Download 21 songs to this device?"));
            app.press("OK");
            app.waitFor("the toast", () -> "21 songs queued for download".equals(toast()));
            // The seen list serves as the failure message; the check is that the album's songs
            // were fetched with a single query limited to 200 tracks.
            assertTrue(app.seenSince(0), app.seenSince(0).contains("tracks 0 200 album_id:3 tags:ualCogdc"));
        } finally {
            System.clearProperty("server.music");
            for (File f : music.listFiles()) f.delete();
            music.delete();
        }
    }

    @Test
    public void songsOfNowPlayingAndTheQueueAndTheWholeQueueButNoStream() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.server.command(LIVING, "playlistcontrol", "cmd:load", "album_id:1");
            // The stream makes a third playlist entry, hence "Now Playing 1/3", yet it must never
            // be offered for download.
            app.server.command(LIVING, "playlist", "add", "http://127.0.0.1:1/radio.mp3", "Night Radio");
            SlidingLinearLayout panels = app.activity.findViewById(R.id.view_holder);
            app.chooseMenuItem(R.id.now_playing);
            app.waitFor("now playing", () -> panels.getCurrentPanelIdx() == 1 && app.shows("Now Playing 1/3"));
            // the title's menu of the song playing
            app.press("Now Playing 1/3");
            app.waitFor("its menu", () -> app.shows("Download song"));
            app.press("Download song");
            app.waitFor("the toast", () -> "Zero Crossing queued for download".equals(toast()));
            // Downloading the playing song first looks it up by track id.
            assertTrue(app.seenSince(0), app.seenSince(0).contains("songinfo 0 10 track_id:1 tags:ualCogdc"));
            // the queue's menu: its songs but not the stream
            app.chooseMenuItem(R.id.now_playing);
            app.waitFor("the playlist", () -> panels.getCurrentPanelIdx() == 2 && app.shows("Current Playlist"));
            app.press("Current Playlist");
            app.waitFor("its menu", () -> app.shows("Download playlist"));
            // Only commands sent after this point are checked, so earlier status queries cannot
            // satisfy the assertion.
            int seen = app.server.seen.size();
            app.press("Download playlist");
            // The queue holds two songs and the stream: Zero Crossing is already queued, Header
            // Sync is new, and the stream is left out of both counts.
            app.waitFor("the toast", () -> "1 songs queued for download, 1 were already queued".equals(toast()));
            assertTrue(app.seenSince(seen), app.seenSince(seen).contains("status 0 500 tags:ualCogdc"));
            // a song's own menu
            downloadSong(app, "Header Sync");
            // A duplicate request is reported and not queued a second time.
            app.waitFor("the toast", () -> "Header Sync was already queued".equals(toast()));
            songMenu(app, "Night Radio");
            app.waitFor("the stream's menu", () -> app.shows("Remove from playlist"));
            // The stream's menu exists but lacks the download entry.
            assertFalse(app.shows("Download song"));
        }
    }

    /** Also after the app's service has ended once and started again in the same process. */
    @Test
    public void theDownloadManagerListsStopsStartsDeletesAndClears() throws Exception {
        // restartService() checks that the download list survives the service ending and starting
        // again within the same process.
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun().restartService())) {
            queueThree(app);
            app.chooseMenuItem(R.id.download_manager);
            Activity manager = app.openStarted(SongDownload.class).get();
            // Downloads are not started by default here, so all three wait with a Start button.
            app.waitFor("the downloads", () -> downloads(manager).equals(List.of("Zero Crossing Start", "Header Sync Start", "Padding Bit Start")));
            BrowseTest.pressView(app, button(manager, "Zero Crossing"));
            app.waitFor("its download", () -> request(app, "/music/1/download") != null);
            ShadowDownloadManager.ShadowRequest running = shadowOf(request(app, "/music/1/download"));
            // Half of 3090 bytes done, 1545, shows as 50% and turns the button into Stop.
            running.setTotalSize(3090);
            running.setBytesSoFar(1545);
            running.setStatus(DownloadManager.STATUS_RUNNING);
            app.waitFor("its progress", () -> downloads(manager).equals(List.of("Zero Crossing Stop 50%", "Header Sync Start", "Padding Bit Start")));
            BrowseTest.pressView(app, button(manager, "Zero Crossing"));
            // Stopping removes the request from the download manager, so request() finds nothing
            // for that path.
            app.waitFor("it stopped", () -> downloads(manager).get(0).equals("Zero Crossing Start") && request(app, "/music/1/download") == null);
            BrowseTest.pressView(app, button(manager, "Zero Crossing"));
            app.waitFor("its download again", () -> request(app, "/music/1/download") != null);
            // Completing the fetch must hide both controls and raise the downloaded toast.
            fetch(request(app, "/music/1/download"));
            app.waitFor("it done", () -> downloads(manager).equals(List.of("Zero Crossing", "Header Sync Start", "Padding Bit Start"))
                    && "Zero Crossing downloaded".equals(toast()));
            delete(app, manager, "Padding Bit");
            app.waitFor("one deleted", () -> downloads(manager).equals(List.of("Zero Crossing", "Header Sync Start")));
            // Clear completed drops only the finished Zero Crossing; Clear all then empties the
            // list.
            option(app, manager, "Clear completed");
            app.waitFor("the completed cleared", () -> downloads(manager).equals(List.of("Header Sync Start")));
            option(app, manager, "Clear all");
            app.waitFor("all cleared", () -> downloads(manager).isEmpty());
        }
    }

    /** Android's media scanner: the scans asked for, with their callbacks. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        /**
         * A CopyOnWriteArrayList, so the test can iterate while the app adds scans from another
         * thread.
         */
        static final List<Object[]> scans = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Only the first path and the callback are recorded; no scan runs, so callbacks fire
            // only through answer().
            scans.add(new Object[]{paths[0], callback});
        }

        /** The scans asked for are answered: each file was found as this media id. */
        static void answer(long mediaId) {
            // Entries with a null callback are skipped. The list is not cleared, so a second call
            // answers the same scans again.
            for (Object[] scan : scans)
                if (scan[1] != null) ((MediaScannerConnection.OnScanCompletedListener) scan[1])
                        .onScanCompleted((String) scan[0], Uri.parse("content://media/external/audio/media/" + mediaId));
        }
    }

    /** Android's download provider: where a finished download lies. */
    public static class Downloads extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The last path segment of the URI is the download id. The cursor has one _data row
            // with the destination path, or no rows when no request has that id.
            DownloadManager.Request r = shadowOf((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE))
                    .getRequest(ContentUris.parseId(uri));
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            if (r != null) c.addRow(new Object[]{shadowOf(r).getDestination().getPath()});
            return c;
        }

        /**
         * The remaining operations do nothing, since only query is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @Config(shadows = Scanner.class)
    public void aFinishedSongHasItsTagsCoverXingHeaderAndPlaylist() throws Exception {
        // Scans left by another test would otherwise be answered here too.
        Scanner.scans.clear();
        // Registers the provider under the authority "downloads", so the app's lookups of a
        // finished file reach it.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        try (AppHarness app = new AppHarness("admin", "secret").useServerSetting().notFirstRun()) {
            // Auto-start is set before launch, so queued songs are enqueued with the system at
            // once and no Start press is needed.
            PreferenceManager.getDefaultSharedPreferences(app.app).edit().putBoolean("downloadAutoStart", true).apply();
            app.launch();
            app.waitFor("the login", () -> app.shows("Server login"));
            app.type("User name", "admin");
            app.type("Password", "secret");
            app.press("OK");
            app.waitFor("the home menu", () -> app.shows("My Music"));
            app.server.command(LIVING, "playlistcontrol", "cmd:load", "track_id:3");
            app.server.command(LIVING, "playlistcontrol", "cmd:add", "track_id:6");
            downloadSong(app, "Padding Bit");
            app.waitFor("its download", () -> request(app, "/music/3/download") != null);
            // a second song in the same run
            downloadSong(app, "Main Data");
            // showedToast looks through every toast shown, because the latest one may already have
            // been replaced.
            app.waitFor("the toast", () -> ShadowToast.showedToast("Main Data queued for download"));
            DownloadManager.Request song = request(app, "/music/3/download");
            File file = new File(shadowOf(song).getDestination().getPath());
            fetch(song);
            app.waitFor("the cover's download", () -> request(app, "/music/3/cover.jpg") != null);
            DownloadManager.Request cover = request(app, "/music/3/cover.jpg");
            // The cover download must carry exactly the one Authorization header from the login.
            assertEquals("[Pair{Authorization Basic YWRtaW46c2VjcmV0}]", shadowOf(cover).getRequestHeaders().toString());
            byte[] coverBytes = fetch(cover);
            // The scan that has a callback is the one for the finished song, and the app waits on
            // it before it reports the song downloaded.
            app.waitFor("the scan", () -> Scanner.scans.stream().anyMatch(scan -> scan[1] != null));
            Scanner.answer(7);
            app.waitFor("the toast", () -> "Padding Bit downloaded".equals(toast()));
            // the run's last song, its scan answered after the run has ended, as on a device
            Scanner.scans.clear();
            fetch(request(app, "/music/6/download"));
            app.waitFor("its cover's download", () -> request(app, "/music/6/cover.jpg") != null);
            fetch(request(app, "/music/6/cover.jpg"));
            // The toast comes before the scan is answered, so the app must still handle the
            // callback after its run has ended.
            app.waitFor("the run's end", () -> "Main Data downloaded".equals(toast()) && !Scanner.scans.isEmpty());
            Scanner.answer(8);
            // one playlist named by the date, holding the songs as the scans found them
            List<String> inserts = new ArrayList<>();
            for (ShadowContentResolver.InsertStatement insert : shadowOf(app.app.getContentResolver()).getInsertStatements())
                inserts.add(insert.getUri() + " " + insert.getContentValues().get(insert.getUri().getPath().endsWith("members") ? "audio_id" : "name"));
            String day = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
            // Exactly one playlist insert, then one member per song, carrying the media ids 7 and
            // 8 that the scans returned, in the order the songs finished.
            assertEquals(inserts.toString(), 3, inserts.size());
            assertTrue(inserts.toString(), inserts.get(0).startsWith(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + " Downloaded " + day + ", "));
            assertEquals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/1/members 7", inserts.get(1));
            assertEquals(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI + "/1/members 8", inserts.get(2));
            // its tags and cover
            Mp3File mp3 = new Mp3File(file);
            ID3v2 tag = mp3.getId3v2Tag();
            // The duration is rounded to whole seconds on both sides of the comparison.
            assertEquals("Padding Bit|The Quiet Frames|Null Samples|Rock|" + Math.round(app.server.library.track(3).duration),
                    tag.getTitle() + "|" + tag.getArtist() + "|" + tag.getAlbum() + "|" + tag.getGenreDescription() + "|"
                            + Id3Tags.read(file).tags.get("duration_seconds"));
            assertTrue(Arrays.equals(coverBytes, tag.getAlbumImage()));
            // its Info header (a constant bit rate), which counts the audio frames after it and the bytes of the stream from it on
            byte[] bytes = Files.readAllBytes(file.toPath());
            // wrap() keeps absolute array indices, so the position can be set straight to the byte
            // offset of "Info"; the tag must lie within the 200 bytes, or a read past the limit
            // throws.
            ByteBuffer info = ByteBuffer.wrap(bytes, mp3.getXingOffset(), 200);
            // ISO_8859_1 maps each byte to exactly one char, so the string index equals the byte
            // offset.
            info.position(new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Info", mp3.getXingOffset()));
            // Skips the four tag bytes; the three ints that follow are the flags word, the frame
            // count and the byte count.
            info.position(info.position() + 4);
            assertEquals(3, info.getInt());
            assertEquals(mp3.getFrameCount(), info.getInt());
            // getEndOffset is inclusive, hence the +1: the count runs from the header's frame
            // through the last audio byte.
            assertEquals(mp3.getEndOffset() + 1 - mp3.getXingOffset(), info.getInt());
        }
    }
}
