/*
 * Runs the app's start and connection paths against a local MusicServer through the harness. Each
 * test launches MainActivity, waits on visible text or on the requests the server records in seen,
 * and answers dialogs and menus as a user would. ServerManager's static discoveredServers list and
 * its discovery executor are shared with the app. found() therefore waits on that executor before
 * it replaces the list and sends the success event the app listens for. A shadowed ActivityManager
 * and a closed port set up a small heap and an unreachable server.
 */
package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import server.MusicServer;

/** The start: welcome, connect, find servers, connection errors, log in, pick a player. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String WELCOME = "Welcome! The app looks for your music server on this network and "
            + "connects to it. Server and display settings are in Preferences.";

    @Test
    public void firstStartWelcomesThenShowsTheHomeMenuOfThePlayer() throws Exception {
        // useServerSetting without notFirstRun: the welcome dialog must come before the home menu.
        try (AppHarness app = new AppHarness(null, null).useServerSetting()) {
            app.launch();
            app.waitFor("the welcome", () -> app.shows(WELCOME));
            assertFalse(app.shows("My Music"));
            app.press("OK");
            app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
            // The server's record must hold the request that the other tests also take as the home
            // menu fetch.
            assertTrue(app.server.seen.toString(), app.server.seen.toString().contains("menu 0 100 direct:1"));
            // the defaults of every settings section are stored, not those of the first alone
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.app);
            for (String key : new String[]{"autoHideProgress", "trackChangeFlickMode", "useLocal", "downloadEachNotify", "notificationProgressBar"})
                assertTrue(key, prefs.contains(key));
        }
    }

    /** A phone whose heap leaves nothing for the image caches after what is held back. */
    @Implements(ActivityManager.class)
    public static class SmallHeapActivityManager extends BigHeapActivityManager {
        /**
         * Overrides only the memory class given by the parent shadow; the test passes if start-up
         * still reaches the home menu.
         */
        @Implementation
        @Override
        protected int getMemoryClass() {
            return 64;
        }
    }

    @Test
    @Config(shadows = SmallHeapActivityManager.class)
    public void startsOnAPhoneWithASmallHeap() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        }
    }

    @Test
    public void findsTheServerByDiscoveryWithoutASetting() throws Exception {
        // With no server setting, the app can only reach the server through discovery, and the
        // server records that in seen.
        try (AppHarness app = new AppHarness(null, null).notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            assertTrue(app.server.seen.toString(), app.server.seen.toString().contains("discovery"));
            assertTrue(app.shows("Music Stand-in"));
            // the title opens the server chooser, which lists the server found
            app.press("Music Stand-in");
            // The name shows twice once the chooser is open: as the title and as the chooser's
            // entry.
            app.waitFor("the server chooser", () -> app.shows("Local network servers")
                    && app.screenTexts().stream().filter("Music Stand-in"::equals).count() == 2);
            // later finds list another server before this one, then that one alone: the chooser
            // shows it, and this server stays the one in use
            ServerInfo current = ServerManager.discoveredServers.stream()
                    .filter(ServerManager::isCurrentServer).findFirst().get();
            ServerInfo other = new ServerInfo("Other Stand-in", MusicServer.HOST, "1");
            Spinner chooser = app.activity.findViewById(R.id.server_spinner);
            // First both servers, the other one listed first, then the other alone. The server in
            // use must stay current and must not be stored as lastServerInfo.
            found(app, other, current);
            // isLayoutRequested being false means the spinner has laid itself out after the new
            // count.
            app.waitFor("both listed", () -> chooser.getCount() == 2 && !chooser.isLayoutRequested());
            found(app, other);
            app.waitFor("the other listed", () -> chooser.getCount() == 1 && !chooser.isLayoutRequested());
            assertTrue(ServerManager.isCurrentServer(current));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app.app).contains("lastServerInfo"));
        }
    }

    /** A find of these servers, after the finds the app has asked for. */
    private static void found(AppHarness app, ServerInfo... servers) throws Exception {
        // The executor field is private, so reflection reaches it; get() on an empty task blocks
        // until the executor has run it, after what was queued before.
        Field discovery = ServerManager.class.getDeclaredField("discoveryExecutor");
        discovery.setAccessible(true);
        ((ExecutorService) discovery.get(app.service.get())).submit(() -> { }).get();
        app.idle();
        // The list is replaced in the given order, which is the order the chooser is expected to
        // show.
        ServerManager.discoveredServers.clear();
        ServerManager.discoveredServers.addAll(Arrays.asList(servers));
        // LocalBroadcastManager delivers this later on the main thread, so callers must still wait
        // for the chooser to change.
        LocalBroadcastManager.getInstance(app.app).sendBroadcast(new Intent("com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
    }

    @Test
    public void disconnectsFromTheMenuAndConnectsWithTheButton() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            // Pause and resume run the activity's own callbacks before the disconnect rounds.
            app.controller.pause().resume(); // a window over the app and gone, as a permission request
            // Two rounds check that a disconnect still works after a reconnect.
            for (int round = 0; round < 2; round++) disconnectAndConnect(app, "Living Room");
            app.press("Living Room");
            app.waitFor("the player chooser", () -> app.shows("Kitchen"));
            app.press("Kitchen");
            app.waitFor("the other player", () -> app.shows("My Music") && app.shows("Kitchen") && !app.shows("Living Room"));
            disconnectAndConnect(app, "Kitchen");
        }
    }

    private static void disconnectAndConnect(AppHarness app, String player) throws InterruptedException {
        app.chooseMenuItem(R.id.connect);
        app.waitFor("the disconnect", () -> !app.shows("My Music") && app.shows("Connect"));
        // The count before pressing lets seenSince ignore the earlier home menu request, which
        // would otherwise satisfy the wait at once.
        int seen = app.server.seen.size();
        app.press("Connect");
        app.waitFor("the home menu again", () -> app.shows("My Music") && app.shows(player)
                && app.seenSince(seen).contains("menu 0 100 direct:1"));
    }

    @Test
    public void aChangedServerAddressConnectsToThatServer() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // A second server; the address typed below uses the port this one reports.
            MusicServer other = MusicServer.start(0, null, null);
            try {
                app.launch();
                app.waitFor("the home menu", () -> app.shows("My Music"));
                app.chooseMenuItem(R.id.preferences);
                ActivityController<Preferences> settings = app.openStarted(Preferences.class);
                app.scrollTo("Server");
                app.press("Server");
                app.waitFor("the server section", () -> app.shows("Use the internet service"));
                app.scrollTo("Server address (host or host:port)");
                app.press("Server address (host or host:port)");
                app.waitFor("the address dialog", () -> app.shows("Cancel"));
                app.type(null, MusicServer.HOST + ":" + other.port);
                app.press("OK");
                settings.get().onBackPressed(); // from the section to the list of sections
                app.back(settings);
                app.waitFor("the other server's home menu", () -> app.shows("My Music") && app.shows("Living Room")
                        && other.seen.toString().contains("menu 0 100 direct:1"));
                // Once the other server's menu is up, no connecting message may be left over.
                assertFalse(app.shows("Connecting…"));
            } finally {
                // Stopped in finally so that a failed step does not leave this server running.
                other.stop();
            }
        }
    }

    @Test
    public void unreachableServerOffersRetryAndTheServersFound() throws Exception {
        int closedPort;
        // The port is taken from a socket that is closed at the end of the try, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (AppHarness app = new AppHarness(null, null).useServerSetting("127.0.0.1:" + closedPort).notFirstRun()) {
            // Threads that already exist are excluded, so only clients started by this launch must
            // end.
            List<Thread> before = httpClientThreads();
            app.launch();
            app.waitFor("the connect error", () -> app.shows("Retry") && app.shows("Select server"));
            assertTrue(app.shows("Cannot connect to the server, check the settings"));
            // the failed connection's http client is stopped: its threads end
            app.waitFor("no http client threads left", () -> before.containsAll(httpClientThreads()));
            // the main thread stays busy a moment after the retry, so the refusal comes back before it goes on
            IntentFilter retry = new IntentFilter("com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.RETRY");
            retry.addCategory("com.garmerex.android.squeezectrl.MainActivity_CALLBACK");
            // LocalBroadcastManager calls receivers on the main thread, so this sleep holds that
            // thread right after the retry.
            LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        Thread.sleep(500); // real time: Robolectric's SystemClock.sleep only moves its clock
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }, retry);
            // The dialog shown now is kept, so that the wait below needs a new fragment under the
            // same tag, and not this one still showing.
            Object shown = app.activity.getSupportFragmentManager().findFragmentByTag("connect_error");
            app.press("Retry");
            app.waitFor("the connect error again", () -> app.shows("Retry") && shown
                    != app.activity.getSupportFragmentManager().findFragmentByTag("connect_error"));
            assertTrue(app.shows("Cannot connect to the server, check the settings"));
            // Discovery must have found the harness server; it is matched by its port string in
            // the json field.
            app.waitFor("the discovery", () -> ServerManager.discoveredServers.stream()
                    .anyMatch(found -> String.valueOf(app.server.port).equals(found.json)));
            app.press("Select server");
            app.waitFor("the servers found", () -> app.shows("Music Stand-in"));
            app.press("Music Stand-in");
            app.waitFor("the home menu", () -> app.shows("My Music"));
        }
    }

    /** The live threads of the app's http clients (Jetty names their pool HttpClient). */
    private static List<Thread> httpClientThreads() {
        // Only threads named with the HttpClient prefix count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("HttpClient"))
                .collect(Collectors.toList());
    }

    @Test
    public void noServerAndBrokenConnectionShowTheirDialogs() throws Exception {
        // First case: the server is stopped before launch and there is no address setting, so
        // discovery finds nothing.
        try (AppHarness app = new AppHarness(null, null).notFirstRun()) {
            app.server.stop();
            app.launch();
            app.waitFor("no server", () -> app.shows("No music server was found."));
        }
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music"));
            // Second case: the server is stopped after the connection is made, which must bring up
            // the dialog for a closed connection.
            app.server.stop();
            app.waitFor("the broken connection", () -> app.shows("Connection closed by the server")
                    && app.shows("Disconnect"));
        }
    }

    @Test
    public void asksForTheLoginAndRefusesAWrongPassword() throws Exception {
        // The server asks for this user and password, so the login dialog comes up before the home
        // menu.
        try (AppHarness app = new AppHarness("admin", "secret").useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the login", () -> app.shows("Server login"));
            app.type("User name", "admin");
            app.type("Password", "wrong");
            app.press("OK");
            app.waitFor("the login again", () -> app.shows("Server login"));
            // The wrong password brings the login back with "Unauthorized" shown.
            assertTrue(app.shows("Unauthorized"));
            // Both fields are typed again on the login shown a second time.
            app.type("User name", "admin");
            app.type("Password", "secret");
            app.press("OK");
            app.waitFor("the home menu", () -> app.shows("My Music"));
        }
    }

    @Test
    public void footerNameOpensThePlayerChooserAndSwitchesPlayer() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            app.launch();
            app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
            app.press("Living Room");
            app.waitFor("the player chooser", () -> app.shows("Kitchen"));
            app.press("Kitchen");
            app.waitFor("the other player", () -> app.shows("Kitchen") && !app.shows("Living Room"));
            // The server must be sent this id string, which the view link test also uses to select
            // Kitchen.
            app.waitFor("its status", () -> app.server.seen.toString().contains("02:00:00:00:00:02"));
        }
    }

    @Test
    public void viewLinkSelectsThePlayer() throws Exception {
        try (AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun()) {
            // A VIEW intent with the sboxplayer query, aimed straight at MainActivity, must start
            // with that player chosen.
            app.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("squeezectrl://player?sboxplayer=02:00:00:00:00:02"))
                    .setClass(app.app, MainActivity.class));
            app.waitFor("the linked player", () -> app.shows("My Music") && app.shows("Kitchen"));
        }
    }
}
