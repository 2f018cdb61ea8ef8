package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Downloads: songs, albums and the queue; the download manager; the finished file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String LIVING = "02:00:00:00:00:01";

    private static AppHarness started(AppHarness app) throws InterruptedException {
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Radio"));
        return app;
    }

    private static View viewWithText(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : views)
            if (v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        throw new AssertionError("no " + text);
    }

    /** A tap with real touch events on the activity's window; held for a long press. */
    private static void tap(AppHarness app, Activity activity, View v, boolean hold) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; hold && i < 40; i++) app.idle();
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }

    /** The row of a list that shows this text. */
    private static View row(View list, String text) {
        View row = viewWithText(list, text);
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The playlist panel, then the context menu of the song's row there. */
    private static void songMenu(AppHarness app, String song) throws InterruptedException {
        View playlist = app.activity.findViewById(R.id.playlist_fragment);
        SlidingLinearLayout panels = app.activity.findViewById(R.id.view_holder);
        for (int panel = panels.getCurrentPanelIdx() + 1; panel <= 2; panel++) {
            app.chooseMenuItem(R.id.now_playing);
            int next = panel;
            app.waitFor("panel " + panel, () -> panels.getCurrentPanelIdx() == next);
        }
        app.waitFor("the song in the playlist", () -> app.screenTexts().contains(song));
        tap(app, app.activity, row(playlist, song).findViewById(R.id.image_button), false);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anAlbumFromTheAlbumListAfterAQuestionForItsManySongs() throws Exception {
        java.io.File music = java.nio.file.Files.createTempDirectory("music").toFile();
        for (java.io.File f : new java.io.File("stubs/server/music").listFiles())
            java.nio.file.Files.copy(f.toPath(), new java.io.File(music, f.getName()).toPath());
        for (int i = 0; i < 19; i++) // Bit Reservoir: 21 songs
            java.nio.file.Files.copy(new java.io.File(music, "05-side-info.mp3").toPath(), new java.io.File(music, "07-copy-" + i + ".mp3").toPath());
        System.setProperty("server.music", music.getPath());
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            System.clearProperty("server.music");
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Albums"));
            app.press("Albums");
            app.waitFor("the albums", () -> app.shows("Bit Reservoir"));
            View list = app.activity.findViewById(R.id.list_container);
            tap(app, app.activity, row(list, "Bit Reservoir").findViewById(R.id.image_button), true);
            app.waitFor("the album's menu", () -> app.shows("Download album"));
            app.press("Download album");
            app.waitFor("the question", () -> app.shows("Download 21 songs to this device?"));
            app.press("OK");
            app.waitFor("the toast", () -> "21 songs queued for download".equals(toast()));
            assertTrue(app.seenSince(0), app.seenSince(0).contains("tracks 0 200 album_id:3 tags:ualCogdc"));
        } finally {
            System.clearProperty("server.music");
            for (java.io.File f : music.listFiles()) f.delete();
            music.delete();
        }
    }

    @Test
    public void songsOfNowPlayingAndTheQueueAndTheWholeQueueButNoStream() throws Exception {
        try (AppHarness app = started(new AppHarness(null, null).useServerSetting().notFirstRun())) {
            app.server.command(LIVING, "playlistcontrol", "cmd:load", "album_id:1");
            app.server.command(LIVING, "playlist", "add", "http://127.0.0.1:1/radio.mp3", "Night Radio");
            SlidingLinearLayout panels = app.activity.findViewById(R.id.view_holder);
            app.chooseMenuItem(R.id.now_playing);
            app.waitFor("now playing", () -> panels.getCurrentPanelIdx() == 1 && app.shows("Now Playing 1/3"));
            // the title's menu of the song playing
            app.press("Now Playing 1/3");
            app.waitFor("its menu", () -> app.shows("Download song"));
            app.press("Download song");
            app.waitFor("the toast", () -> "Zero Crossing queued for download".equals(toast()));
            assertTrue(app.seenSince(0), app.seenSince(0).contains("songinfo 0 10 track_id:1 tags:ualCogdc"));
            // the queue's menu: its songs but not the stream
            app.chooseMenuItem(R.id.now_playing);
            app.waitFor("the playlist", () -> panels.getCurrentPanelIdx() == 2 && app.shows("Current Playlist"));
            app.press("Current Playlist");
            app.waitFor("its menu", () -> app.shows("Download playlist"));
            int seen = app.server.seen.size();
            app.press("Download playlist");
            app.waitFor("the toast", () -> "1 songs queued for download, 1 were already queued".equals(toast()));
            assertTrue(app.seenSince(seen), app.seenSince(seen).contains("status 0 500 tags:ualCogdc"));
            // a song's own menu
            songMenu(app, "Header Sync");
            app.waitFor("the song's menu", () -> app.shows("Download song"));
            app.press("Download song");
            app.waitFor("the toast", () -> "Header Sync was already queued".equals(toast()));
            songMenu(app, "Night Radio");
            app.waitFor("the stream's menu", () -> app.shows("Remove from playlist"));
            assertFalse(app.shows("Download song"));
        }
    }
}
