/*
 * Exercises search in the main activity against the harness's server. The tests type into the
 * action bar's search box, read the five result counts, walk from each result row down to a
 * playing song, and send search or voice-search intents from outside, both on a cold start and
 * while the app is resumed. Helpers read the counts and the box text straight from the views, and
 * check what is playing through the server's first player. Intents from outside are delivered by
 * pausing the activity, handing it the intent and resuming it.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Player;

/** Search: the counts while typing, opening a result, searches and voice searches from outside. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void typingShowsTheCountOfEachKind() throws Exception {
        try (AppHarness app = started()) {
            // Setting the text alone starts the search, and the server must see one request for
            // the term with a window of 0 to 200.
            search(app, "a");
            // The counts come in the order artists, albums, songs, genres, radio.
            app.waitFor("the counts", () -> counts(app).equals("2 2 4 1 2"));
            assertTrue(app.server.seen.toString(), app.server.seen.contains("request [] search 0 200 term:a"));
        }
    }

    @Test
    public void eachResultOpensItsListAndPlaysAnItem() throws Exception {
        // Each path holds the result row to press, then the rows to press in turn, and its last
        // text is the song that must end up playing; e.g. the artist row, then Lena Byte, Bit
        // Reservoir and Side Info.
        Object[][] paths = {
                {R.id.artist_item, "Lena Byte", "Bit Reservoir", "Side Info"},
                {R.id.album_item, "Null Samples", "Padding Bit"},
                {R.id.song_item, "Main Data"},
                {R.id.genre_item, "Jazz", "Lena Byte", "Bit Reservoir", "Side Info"},
                {R.id.radio_item, "Jazz Radio", "Main Data"},
                {R.id.more_item, "Songs (4)", "Frame Count"}};
        try (AppHarness app = started()) {
            for (Object[] path : paths) {
                // The search is typed again each round because the previous round left the result
                // list for the playing song.
                search(app, "a");
                app.waitFor("the counts", () -> counts(app).equals("2 2 4 1 2"));
                BrowseTest.pressView(app, app.activity.findViewById((Integer) path[0]));
                for (int i = 1; i < path.length; i++) {
                    String row = (String) path[i];
                    app.waitFor(row, () -> listShows(app.activity.findViewById(R.id.list_container), row));
                    // Scrolling first lays out a row that is below the fold before it is pressed.
                    app.scrollTo(row);
                    app.press(row);
                }
                String title = (String) path[path.length - 1];
                SlidingLinearLayout panels = app.activity.findViewById(R.id.view_holder);
                // Panel 1 of the sliding layout is where the playing song is shown, and the back
                // key then returns to the list.
                app.waitFor(title + " playing", () -> plays(app, title) && panels.getCurrentPanelIdx() == 1);
                key(app, KeyEvent.KEYCODE_BACK); // from now playing back to the list
            }
        }
    }

    @Test
    public void searchesFromOutsideFillTheBoxAndShowItsCounts() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // A cold start with a search intent must open the box filled with the query.
            app.launch(new Intent(Intent.ACTION_SEARCH).setClass(app.app, MainActivity.class).putExtra(SearchManager.QUERY, "a"));
            app.waitFor("the counts", () -> "a".equals(query(app)) && counts(app).equals("2 2 4 1 2"));
            key(app, KeyEvent.KEYCODE_BACK);
            app.waitFor("the box closed", () -> query(app) == null);
            // an assistant over the app
            app.controller.pause();
            // The new intent arrives while the activity is paused, as when an assistant covers the
            // app and then goes.
            app.controller.newIntent(new Intent("com.google.android.gms.actions.SEARCH_ACTION").putExtra(SearchManager.QUERY, "jazz"));
            app.controller.resume();
            app.waitFor("the counts", () -> "jazz".equals(query(app)) && counts(app).equals("0 0 0 1 1"));
        }
    }

    @Test
    public void voiceSearchPlaysTheBestMatchAlsoOnAColdStart() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // The album is asked for with a window of one, so only the best match is played.
            app.launch(voice("bit reservoir", MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ALBUM));
            app.waitFor("the album playing", () -> plays(app, "Side Info"));
            assertTrue(app.server.seen.toString(), app.server.seen.contains("request [] albums 0 1 search:bit reservoir"));
        }
    }

    /** Each focus searches its own kind; a song's focus takes the title first, as do words alone; no query plays a mix. */
    @Test
    public void voiceSearchFocusPicksWhatIsSearched() throws Exception {
        try (AppHarness app = started()) {
            voiceSearch(app, voice("quiet frames", MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_ARTIST)
                    .putExtra(MediaStore.EXTRA_MEDIA_TITLE, "main data"), "Zero Crossing", "artists 0 1 search:quiet frames");
            voiceSearch(app, voice("jazz", MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_GENRE),
                    "Side Info", "genres 0 1 search:jazz");
            voiceSearch(app, voice("frame count", MediaStore.Audio.Media.ENTRY_CONTENT_TYPE, MediaStore.EXTRA_MEDIA_TITLE)
                    .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "quiet frames"), "Frame Count", "tracks 0 1 search:frame count");
            // words alone, without a focus or fields, are looked for as a title
            voiceSearch(app, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, "padding bit"),
                    "Padding Bit", "tracks 0 1 search:padding bit");
            // Each mix check notes the number of requests seen so far, so only requests sent after
            // it are searched for randomplay.
            int seen = app.server.seen.size();
            voiceSearch(app, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, ""), null, null);
            app.waitFor("a mix", () -> app.seenSince(seen).contains("randomplay tracks"));
            int again = app.server.seen.size();
            // An intent with no query extra must play a mix just as an empty query does.
            voiceSearch(app, new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH), null, null); // no query extra at all
            app.waitFor("a mix again", () -> app.seenSince(again).contains("randomplay tracks"));
        }
    }

    /**
     * Radio's only row doing nothing counts as none, a kind left out of the answer as 0; a row of 0
     * opens nothing.
     */
    @Test
    public void countsOfNothingAreZeroAndOpenNothing() throws Exception {
        try (AppHarness app = started()) {
            search(app, "zzz");
            app.waitFor("the counts", () -> counts(app).equals("0 0 0 0 0"));
            int seen = app.server.seen.size();
            for (int row : new int[]{R.id.artist_item, R.id.album_item, R.id.song_item, R.id.genre_item, R.id.radio_item})
                BrowseTest.pressView(app, app.activity.findViewById(row));
            search(app, "jazz");
            app.waitFor("the counts", () -> counts(app).equals("0 0 0 1 1"));
            // After the presses, none of the zero rows may have led to a list request with the
            // window 0 20.
            assertFalse(app.seenSince(seen), app.seenSince(seen).contains(" 0 20 "));
        }
    }

    /** Whether the list shown in the main panel has a row with this text. */
    private static boolean listShows(View v, String text) {
        // Depth-first over the tree, true at the first shown TextView whose text equals the string
        // exactly.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (listShows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static AppHarness started() throws Exception {
        AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun();
        app.launch();
        // Also waits for the player name, so a player is known before any search starts.
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        return app;
    }

    /** Opens the search box with its button in the action bar and types the query. */
    private static void search(AppHarness app, String text) throws InterruptedException {
        // The button is pressed only while the box is closed, so later searches reuse the open box
        // and just replace its text.
        if (query(app) == null) BrowseTest.pressView(app, app.activity.findViewById(R.id.search_button));
        app.waitFor("the search box", () -> query(app) != null);
        ((EditText) app.activity.findViewById(androidx.appcompat.R.id.search_src_text)).setText(text);
    }

    private static Intent voice(String query, String focus, String extra) {
        return new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, focus).putExtra(extra, query);
    }

    /** A voice search while the app is shown: the assistant comes over it and goes. */
    private static void voiceSearch(AppHarness app, Intent intent, String title, String request) throws InterruptedException {
        int seen = app.server.seen.size();
        app.controller.pause();
        app.controller.newIntent(intent);
        app.controller.resume();
        // With no title the caller does its own wait, since a mix has no song to name.
        if (title == null) return;
        app.waitFor(title + " playing", () -> plays(app, title) && app.seenSince(seen).contains(request));
    }

    private static boolean plays(AppHarness app, String title) {
        Player player = app.server.players.get(0);
        return "play".equals(player.mode) && player.current() != null && title.equals(player.current().title);
    }

    /** The text of the search box when it is open, else null. */
    private static String query(AppHarness app) {
        EditText field = app.activity.findViewById(androidx.appcompat.R.id.search_src_text);
        // Null when the box is missing or hidden, so a closed box reads as null rather than as its
        // last text.
        return field != null && field.isShown() ? field.getText().toString() : null;
    }

    /** The counts of artists, albums, songs, genres and radio shown, or "" while they are not. */
    private static String counts(AppHarness app) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.artist_result, R.id.album_result, R.id.song_result, R.id.genre_result, R.id.radio_result}) {
            TextView v = app.activity.findViewById(id);
            // Any count that is missing, hidden or empty makes the whole result "", so a
            // half-filled screen never matches an expected string.
            if (v == null || !v.isShown() || v.getText().length() == 0) return "";
            s.append(s.length() > 0 ? " " : "").append(v.getText());
        }
        return s.toString();
    }

    /** A key pressed and let go, through the window as the device sends it. */
    private static void key(AppHarness app, int code) {
        View decor = app.activity.getWindow().getDecorView();
        // Sent through the decor view so the activity's key handling runs as for a device key,
        // then idled so its effect shows.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        app.idle();
    }
}
