/*
 * Drives the connected app through its outside surfaces: the status-bar notification, the car
 * media browser, the cast device and the watches. Each is checked against the state of the test
 * server's players. Every test gets an AppHarness from connected, which launches and blocks until
 * the home menu and the Living Room player show. The Car helper then binds the browse service and
 * reaches its session through reflection. Checks poll with waitFor because server replies and
 * service updates arrive asynchronously. The notification is read by inflating its RemoteViews and
 * collecting the visible texts.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.gms.cast.CastRouteProvider;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.wearable.Wearable;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.eclipse.jetty.util.ajax.JSON;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import server.Player;

/** The notification, car media browsing, cast and watch. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Prefix of the broadcast actions behind the notification buttons; tapNotification appends
     * names such as REMOTE_FWD.
     */
    private static final String ACTION_PREFIX = "com.garmerex.android.squeezectrl.";

    private static AppHarness connected() throws Exception {
        return connected(new AppHarness(null, null).useServerSetting().notFirstRun());
    }

    /**
     * Blocks until both the home menu and the first player's name show, so the server has been
     * reached and its players listed before any test step.
     */
    private static AppHarness connected(AppHarness app) throws Exception {
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        return app;
    }

    /** The texts of the notification's collapsed view, as the status bar would show it. */
    private static List<String> notification(AppHarness app) {
        // A missing notification yields an empty list, which the close test relies on to see the
        // notification gone.
        Notification n = posted(app);
        return n == null ? new ArrayList<>() : texts(n.contentView.apply(app.app, new FrameLayout(app.app)), new ArrayList<>());
    }

    private static Notification posted(AppHarness app) {
        // Reads, through Robolectric's shadow, the notification posted under id 1, or null if
        // there is none.
        return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * Depth-first walk that adds texts in layout order; only TextViews that are themselves VISIBLE
     * count, and a ViewGroup's own visibility is not checked, so its children are always walked.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Taps a button of the notification; its PendingIntent must be one Android 12 takes. */
    private static void tapNotification(AppHarness app, int id, String action) {
        // Inflates a fresh copy of the collapsed view and clicks the button with this id, which
        // fires its PendingIntent.
        posted(app).contentView.apply(app.app, new FrameLayout(app.app)).findViewById(id).performClick();
        // Robolectric finds a PendingIntent of the same mutability only
        assertNotNull(action + " is immutable", PendingIntent.getBroadcast(app.app, 0, new Intent(ACTION_PREFIX + action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        // Runs the queued work so the broadcast reaches the app before the caller starts waiting.
        app.idle();
    }

    @Test
    public void theNotificationFollowsTheTrackAndItsButtonsControlThePlayer() throws Exception {
        try (AppHarness app = connected()) {
            Player living = app.server.players.get(0);
            // Loading the Living Room player's queue must bring its first title into the
            // notification.
            app.server.command(living.id, "playlistcontrol", "cmd:load");
            app.waitFor("the first track", () -> notification(app).contains(living.queue.get(0).title));
            // Both the tap intent and the swipe-away intent must be immutable, as Android 12
            // requires a mutability flag on every PendingIntent.
            assertTrue(shadowOf(posted(app).contentIntent).isImmutable() && shadowOf(posted(app).deleteIntent).isImmutable());
            tapNotification(app, R.id.fwd, "REMOTE_FWD");
            // Forward moves the server's index to 1, and the notification must show both that
            // track's title and its artist.
            app.waitFor("the next track", () -> living.index == 1 && notification(app).contains(living.queue.get(1).title)
                    && notification(app).contains(living.queue.get(1).artist));
            tapNotification(app, R.id.play, "REMOTE_PLAY");
            // The play button toggles, so tapping it on a playing player pauses it.
            app.waitFor("the pause", () -> "pause".equals(living.mode));
            tapNotification(app, R.id.volup, "REMOTE_VOLUP");
            // The tap up gives 42 and the tap down gives 40, a step of 2 each way from 40.
            app.waitFor("louder", () -> living.volume == 42);
            tapNotification(app, R.id.voldn, "REMOTE_VOLDN");
            app.waitFor("softer", () -> living.volume == 40);
            tapNotification(app, R.id.rew, "REMOTE_REW");
            // Rewind must go back to index 0, not only to the start of track 1.
            app.waitFor("the first track again", () -> living.index == 0 && notification(app).contains(living.queue.get(0).title));

            // The connect menu item leaves the server, and the notification switches to its
            // not-connected layout, which carries the connect button tapped next.
            app.chooseMenuItem(R.id.connect);
            app.waitFor("the connect variant", () -> notification(app).contains("Not connected"));
            tapNotification(app, R.id.connect_button, "REMOTE_CONNECT");
            app.waitFor("connected again", () -> notification(app).contains(living.queue.get(0).title));

            // With every player marked disconnected on the server, the app has no player and the
            // notification shows its third variant, the one with a close button.
            for (Player p : app.server.players) app.server.setConnected(p, false);
            app.waitFor("the no-player variant", () -> notification(app).contains("No player selected"));
            tapNotification(app, R.id.close, "REMOTE_CLOSE");
            // Close must both stop the service by its own call and remove the notification, so
            // notification() returns empty.
            app.waitFor("the end", () -> shadowOf(app.service.get()).isStoppedBySelf() && notification(app).isEmpty());
        }
    }

    @Test
    public void theCarBrowsesAndPlaysAndItsControlsReachThePlayer() throws Exception {
        try (AppHarness app = connected(); Car car = new Car(app)) {
            // The root lists five fixed categories in this order; the ids used below (newmusic,
            // favorites, playlists, random, radio) open their nodes.
            assertEquals(Arrays.asList("Favorites", "Playlists", "New Music", "Random Mix", "Radio"), titles(car.children("root")));
            MediaBrowserCompat.MediaItem album = item(car.children("newmusic"), "Silent Signals");
            assertEquals("The Quiet Frames", album.getDescription().getSubtitle().toString());
            // An album's media id opens its track list, in album order.
            List<MediaBrowserCompat.MediaItem> tracks = car.children(album.getMediaId());
            assertEquals(Arrays.asList("Zero Crossing", "Header Sync"), titles(tracks));
            // The session callback is called directly, since Robolectric's controller does not
            // reach it (see Car.field).
            car.session().onPlayFromMediaId(tracks.get(1).getMediaId(), null);
            Player living = app.server.players.get(0);
            // One condition covers the server's player and the car's session; the car's queue must
            // hold just the single track played.
            app.waitFor("the track on the player and in the car", () -> "play".equals(living.mode)
                    && living.current().title.equals("Header Sync") && car.metadata("Header Sync", "The Quiet Frames")
                    && titles(car.queue()).equals(Collections.singletonList("Header Sync")));
            long offered = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO;
            // Masking with the wanted flags checks that all five are offered without forbidding
            // others.
            assertEquals(offered, car.controller.getPlaybackState().getActions() & offered);
            // 30500 ms must reach the server as a time command starting at 30 seconds.
            car.session().onSeekTo(30500);
            app.waitFor("the seek", () -> living.time() >= 30 && app.server.seen.toString().contains("time 30"));
            car.session().onPause();
            app.waitFor("the pause", () -> "pause".equals(living.mode)
                    && car.controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
            car.session().onPlay();
            app.waitFor("the play", () -> "play".equals(living.mode));
            // Skip-to-previous goes out as the jump_rew button; from 30 s in, it brings the track
            // back to its start.
            car.session().onSkipToPrevious();
            app.waitFor("back to the start", () -> living.time() < 5 && app.server.seen.toString().contains("button jump_rew"));
            // a voice search of words alone looks for the song of that title
            car.session().onPlayFromSearch("padding bit", null);
            // Words alone go to the server as a tracks query of start 0 and count 1, with the
            // words as the search term, and that single hit plays.
            app.waitFor("the song searched for", () -> living.current().title.equals("Padding Bit")
                    && app.server.seen.toString().contains("tracks 0 1 search:padding bit"));
        }
    }

    @Test
    public void theCarListsFavoritesPlaylistsMixesAndRadioAndPlaysThem() throws Exception {
        try (AppHarness app = connected(); Car car = new Car(app)) {
            Player living = app.server.players.get(0);
            // A fresh server has no favorites, so the list loads empty rather than failing.
            assertEquals(Collections.emptyList(), car.children("favorites"));
            app.server.command(null, "favorites", "add", "track_id:3", "title:Padding Bit");
            app.server.command(null, "favorites", "add", "track_id:4", "title:Frame Count");
            app.server.command(living.id, "playlistcontrol", "cmd:load", "track_id:6");
            // Loads track 6 alone and saves the queue as the playlist Road Trip, whose track, Main
            // Data, is expected when it plays.
            app.server.command(living.id, "playlist", "save", "Road Trip");
            List<MediaBrowserCompat.MediaItem> favorites = car.children("favorites");
            assertEquals(Arrays.asList("Padding Bit", "Frame Count"), titles(favorites));
            // each plays its own favorite alone
            for (MediaBrowserCompat.MediaItem favorite : favorites)
                assertEquals(favorite.getMediaId(), 1, favorite.getMediaId().split("item_id:").length - 1);
            // Playing the second favorite must start Frame Count, not the first favorite or the
            // whole list.
            car.session().onPlayFromMediaId(favorites.get(1).getMediaId(), null);
            app.waitFor("the second favorite", () -> living.current().title.equals("Frame Count"));
            car.session().onPlayFromMediaId(item(car.children("playlists"), "Road Trip").getMediaId(), null);
            app.waitFor("the playlist", () -> living.current().title.equals("Main Data"));
            // Only the queue length is checked, since a mix's songs are random.
            car.session().onPlayFromMediaId(item(car.children("random"), "Song Mix").getMediaId(), null);
            app.waitFor("the mix", () -> living.queue.size() == 6);
            List<MediaBrowserCompat.MediaItem> stations = car.children("radio");
            assertEquals(Arrays.asList("Jazz Radio", "Rock Radio"), titles(stations));
            // A station is a folder; its first child must be a playable song.
            List<MediaBrowserCompat.MediaItem> jazz = car.children(stations.get(0).getMediaId());
            assertTrue(titles(jazz).toString(), titles(jazz).size() > 0 && jazz.get(0).isPlayable());
            car.session().onPlayFromMediaId(jazz.get(0).getMediaId(), null);
            // Playing a station's song replaces the queue with that one track.
            app.waitFor("the station's song", () -> living.queue.size() == 1 && living.current().title.contentEquals(jazz.get(0).getDescription().getTitle()));
        }
    }

    @Test
    public void aCarListWhoseRequestFailsOpensEmpty() throws Exception {
        // The harness is built before launch so that the delay preference is already in place when
        // the app starts.
        AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun();
        // a request goes unanswered for 3 s at most
        PreferenceManager.getDefaultSharedPreferences(app.app).edit().putInt("defaultMaxNetworkDelay", 3000).apply();
        // started exists only to close the harness; connected(app) launches that same harness.
        try (AppHarness started = app; Car car = new Car(connected(app))) {
            // Replies held 6000 against the 3000 ms limit make both lists time out and load empty
            // instead of hanging the subscription.
            app.server.stall = 6000;
            assertEquals(Collections.emptyList(), car.children("newmusic"));
            assertEquals(Collections.emptyList(), car.children("playlists"));
            // With replies back to normal, the same list loads its three entries, so the earlier
            // empty result was not kept.
            app.server.stall = 0;
            assertEquals(3, car.children("newmusic").size());
        }
    }

    @Test
    public void theCarsQueueIsTheNextTenTracksFromTheCurrent() throws Exception {
        try (AppHarness app = connected()) {
            Player living = app.server.players.get(0);
            app.server.command(living.id, "playlistcontrol", "cmd:load");
            // Load plus add gives a twelve-track queue, indexes 0 to 11, which the windows below
            // assume.
            app.server.command(living.id, "playlistcontrol", "cmd:add");
            // The car connects only after the queue is built, so its first queue already holds ten
            // tracks.
            try (Car car = new Car(app)) {
                app.waitFor("ten tracks from the first", () -> car.queue().size() == 10
                        && titles(car.queue()).equals(queueTitles(living, 0, 10)));
                // From index 9 only three tracks remain, so the window shrinks to 9 to 11, and the
                // queue ids keep the server index, 9 for the first.
                app.server.command(living.id, "playlist", "index", "9");
                app.waitFor("the last three", () -> car.queue().size() == 3
                        && titles(car.queue()).equals(queueTitles(living, 9, 12)) && car.queue().get(0).getQueueId() == 9);
                app.server.command(living.id, "playlist", "index", "11");
                // At the last index the window holds a single track.
                app.waitFor("the last one", () -> titles(car.queue()).equals(queueTitles(living, 11, 12)));
            }
        }
    }

    /**
     * Titles of the player's queue from index from up to, but not including, index to.
     */
    private static List<String> queueTitles(Player p, int from, int to) {
        List<String> titles = new ArrayList<>();
        for (int i = from; i < to; i++) titles.add(p.queue.get(i).title);
        return titles;
    }

    @Test
    public void theCarsRepeatAndShuffleCycleThroughTheirModes() throws Exception {
        try (AppHarness app = connected(); Car car = new Car(app)) {
            Player living = app.server.players.get(0);
            app.server.command(living.id, "playlistcontrol", "cmd:load");
            // The player's int mode runs 0, 1, 2 in the order of these names.
            cycle(app, car, new String[]{"Repeat Off", "Repeat Song", "Repeat Playlist"}, () -> living.repeat);
            cycle(app, car, new String[]{"Shuffle Off", "Shuffle Song", "Shuffle Album"}, () -> living.shuffle);
        }
    }

    /** Taps the car's button three times: it offers each mode in turn and the player takes it. */
    private static void cycle(AppHarness app, Car car, String[] names, IntSupplier mode) throws InterruptedException {
        // Pass i shows names[i-1], the current mode, and the tap must set the player to i % 3: off
        // to 1 (Song), then 2, then on pass 3 back to 0 (Off).
        for (int i = 1; i <= 3; i++) {
            String shown = names[i - 1];
            int next = i % 3;
            app.waitFor(shown, () -> car.customAction(shown) != null);
            PlaybackStateCompat.CustomAction action = car.customAction(shown);
            car.session().onCustomAction(action.getAction(), action.getExtras());
            app.waitFor(names[next] + " on the player", () -> mode.getAsInt() == next);
        }
        // After the wrap the first name must show again, which proves the label followed the
        // player.
        app.waitFor(names[0] + " again", () -> car.customAction(names[0]) != null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCastDeviceShowsTheButtonAndCastsNowPlayingUntilUnselected() throws Exception {
        try (AppHarness app = connected()) {
            View button = app.activity.findViewById(R.id.media_route_button);
            app.idle();
            // With no cast device known yet, the route button stays hidden.
            assertFalse(button.isShown());
            // Adding a device must make the button appear without any other step.
            CastRouteProvider.addDevice(app.app, "Den TV");
            app.waitFor("the cast button", button::isShown);
            Player living = app.server.players.get(0);
            app.server.command(living.id, "playlistcontrol", "cmd:load");
            BrowseTest.pressView(app, button);
            app.waitFor("the device chooser", () -> app.shows("Den TV"));
            app.press("Den TV");
            // Cast.session is set once the route is chosen; casting checks the messages merged so
            // far.
            app.waitFor("the cast screen", () -> Cast.session != null && casting(living, 0));
            // A skip made on the server side must reach the cast screen with no action in the app.
            app.server.command(living.id, "button", "jump_fwd");
            app.waitFor("the next track on the cast screen", () -> casting(living, 1));
            // a cover the app loaded itself (the cast device can't log in to a server) goes as Base64 of its whole JPEG
            Bitmap cover = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            cover.eraseColor(0xff3366cc);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            cover.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // Reaches the helper's image callback through private fields and hands it the bitmap
            // directly, as if the loader had finished.
            Object helper = field(field(app.service.get(), "castManager"), "castHelper");
            ((ImageLoadingListener) field(helper, "artworkCallback")).onLoadingComplete("cover", null, cover);
            // Element 1 of the last message sent is its JSON body, whose artwork must decode to
            // the same JPEG bytes.
            Map<?, ?> sent = (Map<?, ?>) JSON.parse(Cast.sent.get(Cast.sent.size() - 1)[1]);
            assertArrayEquals(jpeg.toByteArray(), java.util.Base64.getDecoder().decode((String) sent.get("artwork")));
            // Pressing the button while casting opens the cast controls instead of the chooser.
            BrowseTest.pressView(app, button);
            app.waitFor("the cast controls", () -> app.shows("Stop casting"));
            app.press("Stop casting");
            app.waitFor("the end of the cast session", () -> Cast.session == null);
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, so a field declared in a parent class
     * throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The cast screen (what the messages sent to it have set) shows track i of the queue, playing, and the next one. */
    private static boolean casting(Player p, int i) {
        Map<Object, Object> screen = new HashMap<>();
        // Messages are merged in send order, so a later key overrides an earlier one, the way the
        // screen's state builds up.
        for (String[] message : Cast.sent) screen.putAll((Map<?, ?>) JSON.parse(message[1]));
        // Covers are matched by the server path /music/<id>/cover for both the current and the
        // next track, so track i+1 must exist in the queue.
        return p.queue.get(i).title.equals(screen.get("title")) && Boolean.TRUE.equals(screen.get("isPlaying"))
                && String.valueOf(screen.get("artwork")).contains("/music/" + p.queue.get(i).id + "/cover")
                && p.queue.get(i + 1).title.equals(screen.get("nextTitle"))
                && String.valueOf(screen.get("nextArtwork")).contains("/music/" + p.queue.get(i + 1).id + "/cover");
    }

    @Test
    public void theWatchesHearThePlaybackStateAndThePower() throws Exception {
        // The first watch is known before launch; the second joins during playback and must still
        // get the later updates.
        Wearable.addNode("watch-1");
        try (AppHarness app = connected()) {
            Player living = app.server.players.get(0);
            app.server.command(living.id, "playlistcontrol", "cmd:load");
            app.waitFor("playing on the watch", () -> watchShows("watch-1", true, true, living.queue.get(0).title));
            Wearable.addNode("watch-2");
            // After the pause, both watches must show power on, not playing, and the same track.
            app.server.command(living.id, "pause", "1");
            app.waitFor("paused on both watches", () -> watchShows("watch-1", true, false, living.queue.get(0).title)
                    && watchShows("watch-2", true, false, living.queue.get(0).title));
            // Power off must reach watch-2 with playing false and the track kept.
            app.server.command(living.id, "power", "0");
            app.waitFor("off on the watches", () -> watchShows("watch-2", false, false, living.queue.get(0).title));
        }
    }

    /** The last playback state this watch got. */
    private static boolean watchShows(String watch, boolean power, boolean playing, String track) {
        // Keeps the last /playback message for this node; element 0 is the node, 1 the path and 2
        // the UTF-8 JSON bytes.
        Map<?, ?> shown = null;
        for (Object[] message : Wearable.sent) {
            if (watch.equals(message[0]) && "/playback".equals(message[1])) {
                shown = (Map<?, ?>) JSON.parse(new String((byte[]) message[2], StandardCharsets.UTF_8));
            }
        }
        // Boolean.valueOf matches the parsed JSON booleans; a missing key fails the check.
        return shown != null && Boolean.valueOf(power).equals(shown.get("power")) && Boolean.valueOf(playing).equals(shown.get("playing"))
                && track.equals(shown.get("track"));
    }

    /**
     * Accepts browse items or queue items; any other element throws ClassCastException.
     */
    private static List<String> titles(List<?> items) {
        List<String> titles = new ArrayList<>();
        for (Object item : items) {
            titles.add(String.valueOf(item instanceof MediaBrowserCompat.MediaItem ? ((MediaBrowserCompat.MediaItem) item).getDescription().getTitle()
                    : ((MediaSessionCompat.QueueItem) item).getDescription().getTitle()));
        }
        return titles;
    }

    private static MediaBrowserCompat.MediaItem item(List<MediaBrowserCompat.MediaItem> items, String title) {
        // Returns the first item with this title; contentEquals compares against the CharSequence
        // title.
        for (MediaBrowserCompat.MediaItem item : items) if (title.contentEquals(item.getDescription().getTitle())) return item;
        throw new AssertionError("no " + title + " in " + titles(items));
    }

    /** The car: a media browser of the app's browse service, in car mode, and a controller of its session. */
    private static final class Car implements AutoCloseable {
        final AppHarness app;
        final MediaBrowserCompat browser;
        /**
         * Not final because onConnected sets it after the constructor has started the connection.
         */
        MediaControllerCompat controller;
        /**
         * The service is created by Robolectric rather than started by the system, and close
         * destroys it.
         */
        final ServiceController<AndroidAutoMediaService> service;

        Car(AppHarness app) throws Exception {
            this.app = app;
            ((UiModeManager) app.app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
            ComponentName name = new ComponentName(app.app, AndroidAutoMediaService.class);
            service = Robolectric.buildService(AndroidAutoMediaService.class).create();
            // Binding this component name hands back the service's own binder, so the browser
            // connects in process.
            shadowOf(app.app).setComponentNameAndServiceForBindService(name,
                    service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
            browser = new MediaBrowserCompat(app.app, name, new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    controller = new MediaControllerCompat(app.app, browser.getSessionToken());
                }
            }, null);
            browser.connect();
            // Blocks until the session token has arrived and the controller exists.
            app.waitFor("the car's connection", () -> controller != null);
        }

        /** The session as the car sees it: Robolectric's media controller is a stand-in that hears nothing of it. */
        Object field(String name) {
            try {
                Field session = AndroidAutoMediaService.class.getDeclaredField("mSession");
                session.setAccessible(true);
                Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
                impl.setAccessible(true);
                Object state = impl.get(session.get(service.get()));
                Class<?> type = state.getClass();
                while (!type.getSimpleName().equals("MediaSessionImplApi21")) type = type.getSuperclass();
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(state);
            } catch (ReflectiveOperationException e) {
                // Reflection failures become unchecked, so callers inside waitFor lambdas need no
                // throws clause.
                throw new IllegalStateException(e);
            }
        }

        MediaSessionCompat.Callback session() {
            // The callback the service registered on its session; calling it acts like pressing
            // the car's controls.
            return (MediaSessionCompat.Callback) field("mCallback");
        }

        /** The custom action of the car's controls with this name, if it shows. */
        PlaybackStateCompat.CustomAction customAction(String name) {
            PlaybackStateCompat state = controller.getPlaybackState();
            // Null until the first playback state arrives; after that, actions are matched by
            // their display name.
            if (state != null) for (PlaybackStateCompat.CustomAction a : state.getCustomActions()) if (name.contentEquals(a.getName())) return a;
            return null;
        }

        boolean metadata(String title, String artist) {
            // Metadata as last set on the session, null before any.
            MediaMetadataCompat m = (MediaMetadataCompat) field("mMetadata");
            return m != null && title.equals(m.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    && artist.equals(m.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }

        @SuppressWarnings("unchecked")
        List<MediaSessionCompat.QueueItem> queue() {
            List<MediaSessionCompat.QueueItem> queue = (List<MediaSessionCompat.QueueItem>) field("mQueue");
            // An unset queue reads as empty, so size checks can keep polling.
            return queue != null ? queue : new ArrayList<>();
        }

        @Override
        public void close() {
            // The browser disconnects before the service it is bound to is destroyed.
            browser.disconnect();
            service.destroy();
        }

        List<MediaBrowserCompat.MediaItem> children(String id) throws InterruptedException {
            // Holder the callback fills; only the first delivery is returned.
            List<List<MediaBrowserCompat.MediaItem>> loaded = new ArrayList<>();
            browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    loaded.add(children);
                }
            });
            // Waits for the first delivery, then unsubscribes so later updates stop arriving and
            // the next call subscribes afresh.
            app.waitFor("the list " + id, () -> !loaded.isEmpty());
            browser.unsubscribe(id);
            return loaded.get(0);
        }
    }
}
