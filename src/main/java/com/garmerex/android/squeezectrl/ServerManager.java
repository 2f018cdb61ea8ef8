/*
 * Holds, in static fields, the state the screens read without binding: the two connections, the
 * player list, the server status, discovered servers and the menus. onCreate builds both
 * SqueezeCmd objects and registers this class for their events; onEvent keeps only events of the
 * connection selected by connectionMode. connect chooses a server and connectTo starts the
 * connection. Each server status then rebuilds the players and chooses one through selectPlayer,
 * and each player status updates currentStatus, the screens' broadcasts and playerState for the
 * notification and cast. To move to another server, reconnect is set and the connection is
 * dropped; the disconnect event then posts connect again.
 */
package com.garmerex.android.squeezectrl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.cast.DisplayMode;
import com.garmerex.android.squeezectrl.cast.PlayerState;
import com.garmerex.android.squeezectrl.cast.WearCastManager;
import com.garmerex.android.squeezectrl.discovery.ServerDiscoverer;
import com.garmerex.android.squeezectrl.download.DownloadController;
import com.garmerex.android.squeezectrl.server.DefaultServerEvents;
import com.garmerex.android.squeezectrl.server.DisplayMessage;
import com.garmerex.android.squeezectrl.server.PlayerStatus;
import com.garmerex.android.squeezectrl.server.ServerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.util.ajax.JSON;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The service that owns the server connections: one SqueezeCmd for a local server (slot 0) and one
 * for MySqueezebox (slot 1). It finds local servers, connects, keeps the server's players and
 * selects one, and turns the connection's events into the local broadcasts the screens listen for
 * (category EVENT_SERVER_MANAGER). The screens' requests come back as INTERNAL_* broadcasts, the
 * notification's buttons as global REMOTE_* broadcasts.
 */
public class ServerManager extends Service implements SqueezeCmd.StateListener, SqueezeCmd.ErrorListener {
    private static final String ACTION_PREFIX = "com.garmerex.android.squeezectrl.";
    private static final String CATEGORY = ACTION_PREFIX + "EVENT_SERVER_MANAGER";

    public enum LoadState {WAITING, AUTO_LOAD_PENDING, AUTO_LOAD_DONE}

    /**
     * Set on connect; MenuManager marks the saved autoLoad item, MenuFragment opens it once.
     */
    public static volatile LoadState autoLoadState = LoadState.AUTO_LOAD_DONE;
    /**
     * True from onCreate until onDestroy.
     */
    public static volatile boolean isRunning = false;
    /**
     * Set by selectPlayer; cleared when the server lists no players or the connection ends.
     */
    public static volatile boolean havePlayer = false;
    /**
     * 0: a local server, 1: MySqueezebox. Indexes cmds.
     */
    public static volatile int connectionMode = 0;
    /**
     * Copy-on-write, so the screens can iterate while the discovery thread replaces the contents.
     */
    public static final List<ServerInfo> discoveredServers = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt from serverAddress in onCreate and on each connect; it holds zero or one server.
     */
    public static ServerInfo[] configuredServers;

    /**
     * Static so the static getters reach them; both are null between onDestroy and the next
     * onCreate, and getSqueezeCmd then returns null.
     */
    private static final SqueezeCmd[] cmds = new SqueezeCmd[2];
    /**
     * Only local connections (mode 0) set it.
     */
    private static volatile ServerInfo currentServer;
    private static volatile ServerStatus serverStatus;
    /**
     * Insertion order keeps the server's order, so the first key is the first player reported. It
     * is written on event threads and read from screens, hence the synchronized blocks.
     */
    private static final Map<String, PlayerEntry> players = new LinkedHashMap<>();
    /**
     * Created once per process and kept across services; onCreate only rebinds its serverManager.
     */
    private static MenuManager menuManager;
    /**
     * Set on a 401 when a user name was tried; cleared on each successful connect.
     */
    private static String loginMessage;

    /**
     * The current player's last status; null until one arrives.
     */
    public volatile PlayerStatus currentStatus;

    private final IBinder binder = new LocalBinder();
    /**
     * One thread, so discoveries run one after another and shutdownNow in onDestroy stops them.
     */
    private final ExecutorService discoveryExecutor = Executors.newSingleThreadExecutor();
    /**
     * Created in onCreate, which runs on the main thread, so posts from event threads run there.
     */
    private final Handler handler = new Handler();
    /**
     * Shared with the notification and cast managers; updatePlayerState fills it.
     */
    private final PlayerState playerState = new PlayerState();
    private SharedPreferences prefs;
    private LocalBroadcastManager broadcaster;
    private NotificationProvider notification;
    private PlaylistManager playlistManager;
    private WearCastManager castManager;
    private boolean tabletMode = false;
    /**
     * Set before a disconnect that must be followed by connect. The disconnect event consumes it,
     * and while it is set, server statuses are ignored.
     */
    private volatile boolean reconnect = false;
    /**
     * The player to select when the next server status lists it.
     */
    private volatile String pendingPlayerId;
    /**
     * Makes NO_PLAYER go out once until a player is selected or the connection ends.
     */
    private volatile boolean noPlayer = false;

    public final class LocalBinder extends Binder {
        public ServerManager getServerManager() {
            return ServerManager.this;
        }
    }

    /**
     * A player of the connected server. info (its mode, read for the tablet's jukebox view) is in
     * no server reply the code reads (serverstatus players_loop), so it stays null.
     */
    public static final class PlayerEntry {
        public String id, name, model, protocol;
        public boolean powered;
        public PlayerInfo info;
    }

    public static final class PlayerInfo {
        public int mode;
    }

    public static final class ServerVersion {
        /**
         * The server version as a number of three digits: "7.9.1" is 791.
         */
        public int number;
    }

    public static final class Replacement {
        public String pattern, replacement;
    }

    // Static access for the screens

    public static SqueezeCmd getSqueezeCmd() {
        // The connection chosen by the last connectTo; it may be null after onDestroy.
        return cmds[connectionMode];
    }

    public static boolean isConnected() {
        SqueezeCmd cmd = getSqueezeCmd();
        return cmd != null && cmd.connected;
    }

    public static boolean isPlaying() {
        SqueezeCmd cmd = getSqueezeCmd();
        return cmd != null && cmd.isPlaying();
    }

    public static int getCurrentVolume() {
        SqueezeCmd cmd = getSqueezeCmd();
        // -1 tells the caller that there is no connection.
        return cmd != null ? (int) cmd.getVolume() : -1;
    }

    public static String getServerName() {
        ServerInfo info = currentServer;
        return info != null ? info.name : "";
    }

    public static String getCurrentAddress() {
        SqueezeCmd cmd = getSqueezeCmd();
        return cmd != null ? cmd.host : null;
    }

    public static boolean isCurrentServer(ServerInfo info) {
        ServerInfo current = currentServer;
        // Same host and same port text. String.valueOf makes two null ports equal, but a null port
        // is not equal to "9000".
        return current != null && info != null && info.host != null && info.host.equals(current.host)
                && String.valueOf(info.json).equals(String.valueOf(current.json));
    }

    /**
     * The next local connect goes to this server.
     */
    public static void setCurrentServer(Context context, ServerInfo info) {
        // A configured server set here is not used as is: connect reads the selectedServer setting
        // again for it.
        currentServer = info;
    }

    public static ServerVersion getServerVersion() {
        ServerVersion version = new ServerVersion();
        ServerStatus status = serverStatus;
        // Without a status, "7.4.0" gives 740. For "8.3" the loop builds 8, then 83, then 830,
        // since the missing third part counts as 0.
        String[] parts = (status != null ? status.version : "7.4.0").split("\\.");
        for (int i = 0; i < 3; i++)
            version.number = version.number * 10 + (i < parts.length ? SqueezeUtils.asInt(parts[i], 0) : 0);
        return version;
    }

    public static Bundle getLoginInfo() {
        Bundle info = new Bundle();
        SqueezeCmd cmd = getSqueezeCmd();
        // The user name is only present with a connection; the message is set by onError.
        if (cmd != null)
            info.putString("username", cmd.username);
        info.putString("message", loginMessage);
        return info;
    }

    public static List<Map<String, String>> getPlayerList() {
        List<Map<String, String>> list = new ArrayList<>();
        // Copies each entry into a new map, so callers get a snapshot and not the live entries.
        synchronized (players) {
            for (PlayerEntry player : players.values()) {
                Map<String, String> item = new HashMap<>();
                item.put("id", player.id);
                item.put("name", player.name);
                item.put("model", player.model);
                item.put("power", player.powered ? "1" : "0");
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The text patterns ContentHelper replaces in row texts. No setting and no server reply in the
     * code names any, so there are none.
     */
    public static Collection<Replacement> getReplacements() {
        return new ArrayList<>();
    }

    /**
     * Whether list rows show their icons. No setting and no server reply in the code turns them
     * off, so they show.
     */
    public static boolean areIconsEnabled() {
        return true;
    }

    /**
     * Whether the now-playing queue shows covers. No setting and no server reply in the code turns
     * them off, so they show.
     */
    public static boolean showPlaylistCovers() {
        return true;
    }

    public static SqueezeCmd.NotifyQueue addNotifyListener(int server, int type, SqueezeCmd.StateListener listener, String tag) {
        // server is 0 or 1, like connectionMode; removeListener takes the queue that is returned.
        return cmds[server].addListener(type, listener, tag);
    }

    public static boolean isMenuValid(String node) {
        MenuManager menus = menuManager;
        // False before the MenuManager exists or when the node hasn't been loaded.
        return menus != null && menus.nodes.containsKey(node);
    }

    public static ArrayList<Map<String, Object>> getMenuItems(String node) {
        MenuManager menus = menuManager;
        MenuManager.MenuNode menuNode = menus != null ? menus.nodes.get(node) : null;
        // Null, not an empty list, for an unknown node.
        return menuNode != null ? menuNode.items : null;
    }

    public static String getNodeName(String node) {
        MenuManager menus = menuManager;
        MenuManager.MenuNode menuNode = menus != null ? menus.nodes.get(node) : null;
        return menuNode != null ? menuNode.title : "";
    }

    /**
     * Asks again for one node's menu; its reply refreshes just that node.
     */
    public static void requestMenu(String node, Object... command) {
        MenuManager menus = menuManager;
        // Nothing is requested before the MenuManager exists.
        if (menus != null)
            menus.sendMenuRequest(node, 2, command);
    }

    // Service

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        prefs = PreferenceHelper.getPreferences(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Both connections exist from the start, so switching between local and MySqueezebox only
        // changes connectionMode.
        for (int i = 0; i < cmds.length; i++) {
            cmds[i] = new SqueezeCmd(i, getApplicationContext());
            for (int type : new int[]{SqueezeCmd.SERVER_STATUS, SqueezeCmd.PLAYER_STATUS,
                    SqueezeCmd.DISPLAY_MESSAGE, SqueezeCmd.SERVER_CONNECT, SqueezeCmd.POSITION_UPDATE,
                    SqueezeCmd.VOLUME_CHANGE, SqueezeCmd.ERROR_MSG, SqueezeCmd.FAVORITES_CHANGE})
                cmds[i].addListener(type, this, "ServerManager");
            // Handshake HTTP errors reach onError through this handler.
            cmds[i].errorHandler = this;
        }
        // The MenuManager survives the service, so a later onCreate only rebinds it.
        if (menuManager == null)
            menuManager = new MenuManager(getApplicationContext(), this, new DefaultServerEvents());
        menuManager.serverManager = this;
        playlistManager = new PlaylistManager(getApplicationContext(), this);
        DownloadController.init(getApplicationContext(), this);
        notification = new NotificationProvider(this, playerState, prefs);
        castManager = new WearCastManager(this, prefs, playerState, LocalBroadcastManager.getInstance(this));
        // Read before the first connect so the screens can list the configured server.
        configuredServers = readConfiguredServers();

        IntentFilter filter = new IntentFilter();
        filter.addCategory(CATEGORY);
        // Requests from the screens, handled by internalReceiver; they arrive as local broadcasts,
        // so only this app's components send them.
        for (String action : new String[]{"INTERNAL_PLAYER_SELECT", "INTERNAL_PLAY", "INTERNAL_FORCE_PAUSE",
                "INTERNAL_STOP", "INTERNAL_FWD", "INTERNAL_REW", "INTERNAL_SEEK_FWD", "INTERNAL_SEEK_REW",
                "INTERNAL_POSITION", "INTERNAL_VOLUP", "INTERNAL_VOLDN", "INTERNAL_VOLUME", "INTERNAL_SEARCH",
                "REFRESH_VOLUME", "REFRESH_POSITION", "SEND_STATUS", "ACTIVITY_EXIT",
                "dialog.LoginDialog.POSITIVE_RETURN"})
            filter.addAction(ACTION_PREFIX + action);
        broadcaster.registerReceiver(internalReceiver, filter);

        // The notification's buttons send global broadcasts.
        IntentFilter remoteFilter = new IntentFilter();
        for (String action : new String[]{"REMOTE_VOLDN", "REMOTE_VOLUP", "REMOTE_REW", "REMOTE_PLAY",
                "REMOTE_FWD", "REMOTE_CLOSE", "REMOTE_CONNECT"})
            remoteFilter.addAction(ACTION_PREFIX + action);
        // From API 33 the export flag can be given. This receiver takes the notification's buttons
        // and is exported; the dock receiver below takes only system broadcasts and is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(remoteReceiver, remoteFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(remoteReceiver, remoteFilter);
        // The dock and power events, after which the screens check the dock view and wake flags.
        IntentFilter dockFilter = new IntentFilter(Intent.ACTION_DOCK_EVENT);
        dockFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        dockFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(dockReceiver, dockFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(dockReceiver, dockFilter);
        // With no connection yet, this puts NOT_CONNECTED into the notification.
        updatePlayerState();
        // At start, discovery only fills the server list; it connects to nothing.
        discover(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the notification goes up at once.
        notification.showNotification(true);
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if ((ACTION_PREFIX + "SETTING").equals(action)) {
            // Server messages go to the tablet's popup, else to a toast.
            tabletMode = intent.getBooleanExtra("SETTING_TABLET_MODE", tabletMode);
        } else if ((ACTION_PREFIX + "REMOTE_CONNECT").equals(action) && !isConnected()) {
            connect();
        }
        // Once killed, the system doesn't recreate the service until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        broadcaster.unregisterReceiver(internalReceiver);
        unregisterReceiver(remoteReceiver);
        unregisterReceiver(dockReceiver);
        castManager.release();
        notification.hideNotification();
        discoveryExecutor.shutdownNow();
        DownloadController.release();
        broadcaster.unregisterReceiver(playlistManager.reloadReceiver);
        // The connections end with the service; a new service makes new ones.
        for (int i = 0; i < cmds.length; i++) {
            // After this the static getters find null connections and report not connected.
            cmds[i].shutdown();
            cmds[i] = null;
        }
        havePlayer = false;
        currentServer = null;
        discoveredServers.clear();
        serverStatus = null;
        players.clear();
        // Kept for the next service of this process, as onCreate expects.
        menuManager.release();
        super.onDestroy();
    }

    /**
     * The main activity is shown again, so is the notification.
     */
    public void onActivityBound() {
        notification.showNotification(false);
    }

    // Connection

    public void connect() {
        connect(null, null);
    }

    /**
     * Connects to MySqueezebox when only it is enabled, else to the chosen local server: the one set
     * by setCurrentServer, the selected configured one, the last used one, or the first that
     * discovery finds. A user name and password are kept for the server's login.
     */
    public void connect(String username, String password) {
        // MySqueezebox only when local is off and MySB is on; with both settings off, the
        // connection is local.
        boolean mySb = !prefs.getBoolean("useLocal", true) && prefs.getBoolean("useMySB", false);
        SqueezeCmd cmd = cmds[mySb ? 1 : 0];
        if (username != null) {
            // The credentials stay on the connection they were given for and are used by its later
            // connects.
            cmd.username = username;
            cmd.password = password;
        }
        if (mySb) {
            connectTo(serverFromAddress("MySqueezebox.com",
                    System.getProperty("squeezectrl.mysb", "www.mysqueezebox.com"), true), 1);
            return;
        }
        ServerInfo info = currentServer;
        // A discovered server, remembered from setCurrentServer or an earlier connect, is reused;
        // a configured one is looked up again.
        if (info == null || info.configured) {
            // A configured server follows the setting, which may have changed.
            info = null;
            configuredServers = readConfiguredServers();
            int selected = prefs.getInt("selectedServer", -1);
            // For example, selectedServer 1 with the single configured entry is out of range, so
            // the last used server is tried instead.
            if (selected >= 0 && selected < configuredServers.length)
                info = configuredServers[selected];
            else if (prefs.contains("lastServerInfo"))
                info = (ServerInfo) JSON.parse(prefs.getString("lastServerInfo", ""));
        }
        if (info != null) {
            connectTo(info, 0);
            // When a server is known, discovery only refreshes the list; with none, discover(true)
            // connects to what it finds.
            discover(false);
        } else {
            send(new Intent(ACTION_PREFIX + "SERVER_CONNECTING"));
            discover(true);
        }
    }

    public void disconnect() {
        SqueezeCmd cmd = getSqueezeCmd();
        if (cmd != null) {
            // The player stays chosen for the next connect.
            if (cmd.playerId != null)
                pendingPlayerId = cmd.playerId;
            // The cleanup happens in onEvent's disconnect branch, when this connection reports it
            // is no longer connected.
            cmd.onDisconnected();
        }
    }

    /**
     * Finds the local servers again.
     */
    public void refresh() {
        discover(false);
    }

    public boolean shouldDisconnectOnBack() {
        // bgConnected defaults to true, and then the connection stays up.
        return !prefs.getBoolean("bgConnected", true);
    }

    /**
     * Moves the current player to another server (or to MySqueezebox) and follows it there.
     */
    public void switchSource(String source, ServerInfo info, Object[] command) {
        boolean mySb = "mysb".equals(source);
        // These settings decide which source the next connect() uses.
        prefs.edit().putBoolean("useLocal", !mySb).putBoolean("useMySB", mySb).apply();
        if (!mySb)
            currentServer = info;
        SqueezeCmd cmd = getSqueezeCmd();
        // Taken before anything disconnects, because the player id lives on the connection.
        final String player = cmd != null ? cmd.playerId : null;
        if (player == null) {
            // With no player there is nothing to move, so the switch happens at once.
            followPlayer(null);
            return;
        }
        // The connection ends once the server has answered the command (or failed to); till then
        // no status chooses a player of this server.
        reconnect = true;
        // The move command goes to the old server; success and failure both lead to the switch.
        cmd.sendCommand(new SqueezeCmd.ResponseCallback() {
            @Override
            public void onSuccess(Object data, Object callbackData) {
                // Posted to the service's handler, so the disconnect runs on its thread and not in
                // the callback.
                handler.post(() -> followPlayer(player));
            }

            @Override
            public boolean onFailure(Object data, Object callbackData) {
                handler.post(() -> followPlayer(player));
                return false;
            }
        }, command);
    }

    /**
     * Connects again, to the source chosen, and selects the player that moved there.
     */
    private void followPlayer(String player) {
        // Set before disconnect so that the disconnect event finds it and calls connect.
        reconnect = true;
        disconnect();
        // disconnect stored the old connection's player; the given one overrides it.
        if (player != null)
            pendingPlayerId = player;
    }

    public PlayerEntry getCurrentPlayer() {
        SqueezeCmd cmd = getSqueezeCmd();
        return cmd != null ? getPlayer(cmd.playerId) : null;
    }

    public PlayerEntry getPlayer(String id) {
        synchronized (players) {
            // A null id returns null without touching the map.
            return id != null ? players.get(id) : null;
        }
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void navigateTo(String node, String nodeText) {
        send(new Intent(ACTION_PREFIX + "NODE_CHANGE").putExtra("node", node).putExtra("name", nodeText));
    }

    public void navigateTo(String node) {
        send(new Intent(ACTION_PREFIX + "PUSH_MENU").putExtra("node", node));
    }

    /**
     * The background chosen for the current player; the notification shows it too.
     */
    public void sendBackground(int background, String path) {
        playerState.backgroundDrawable = background;
        // Only background 0 uses a path; any other choice clears it.
        playerState.backgroundUri = background == 0 ? path : null;
        notification.refreshNotification();
    }

    public void sendDarken(float darken) {
        // Turns darkness into opacity: 0 gives 255, 0.25 gives 191 (255 × 0.75 = 191.25,
        // truncated), 1 gives 0.
        playerState.alpha = (int) (255 * (1 - darken));
        notification.refreshNotification();
    }

    private void connectTo(ServerInfo info, int mode) {
        SqueezeCmd live = getSqueezeCmd();
        // A server without a port text uses 9000.
        String port = info.json != null ? info.json : "9000";
        if (live != null && live.connected) {
            // Connected already: to another server, the connection ends and connect() runs again.
            if (mode != connectionMode || !info.host.equals(live.host) || !port.equals(live.port)) {
                // Only a local target is remembered here; for MySqueezebox, connect goes by the
                // settings.
                if (mode == 0)
                    currentServer = info;
                reconnect = true;
                disconnect();
            }
            return;
        }
        SqueezeCmd cmd = cmds[mode];
        // Switched before connecting, so events from the new connection pass onEvent's filter and
        // those from the other are dropped.
        connectionMode = mode;
        if (mode == 0)
            currentServer = info;
        cmd.setHost(info.host);
        cmd.setPort(port);
        // The device identity is set anew on every connect.
        cmd.uuid = SqueezeUtils.getUuid(getApplicationContext());
        cmd.macAddress = SqueezeUtils.getMacAddress(getApplicationContext());
        cmd.playerType = getPackageName();
        cmd.userAgent = String.valueOf(System.getProperty("http.agent"));
        // Uses 20000 when the setting is missing.
        cmd.connectTimeout = prefs.getInt("defaultMaxNetworkDelay", 20000);
        send(new Intent(ACTION_PREFIX + "SERVER_CONNECTING"));
        // The first argument is true only when a user name is stored on this connection.
        cmd.connect(cmd.username != null, 0);
    }

    /**
     * "host" or "host:port"; without a port, MySqueezebox uses the plain HTTP port, a local server
     * 9000.
     */
    private static ServerInfo serverFromAddress(String name, String address, boolean mySb) {
        // The last colon splits host and port. "host:9002" gives "host" and "9002"; "host" gives
        // "host" with 9000, or "" for MySqueezebox. A colon at index 0 counts as no port.
        int colon = address.lastIndexOf(':');
        ServerInfo info = new ServerInfo(name, colon > 0 ? address.substring(0, colon) : address,
                colon > 0 ? address.substring(colon + 1) : (mySb ? "" : "9000"));
        info.isMySB = mySb;
        return info;
    }

    /**
     * The server set in the settings (serverAddress, "host" or "host:port"), if any.
     */
    private ServerInfo[] readConfiguredServers() {
        String address = prefs.getString("serverAddress", "").trim();
        if (address.isEmpty())
            return new ServerInfo[0];
        // The address text also serves as the server's name.
        ServerInfo info = serverFromAddress(address, address, false);
        info.configured = true;
        // String.hashCode depends only on the text, so the same address gives the same key in
        // every run.
        info.key = address.hashCode();
        return new ServerInfo[]{info};
    }

    /**
     * Broadcasts for the UDP discovery on port 3483, on a background thread. With connectAfter, the
     * server last used (or else the first found) is connected.
     */
    private void discover(final boolean connectAfter) {
        discoveryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                InetAddress[] addresses;
                try {
                    // Any failure counts the same as having no broadcast addresses.
                    addresses = SqueezeUtils.getBroadcastAddresses();
                } catch (Exception e) {
                    addresses = null;
                }
                if (addresses == null) {
                    // Only a discovery that is meant to connect tells the screens there is no
                    // network.
                    if (connectAfter)
                        send(new Intent(ACTION_PREFIX + "NO_NETWORK"));
                    return;
                }
                ServerDiscoverer discoverer = new ServerDiscoverer(addresses, 1500);
                discoverer.listener = new ServerDiscoverer.DiscoveryListener() {
                    @Override
                    public void onServersFound(List<ServerInfo> servers) {
                        // If the service ended during discovery, the results are dropped.
                        if (discoveryExecutor.isShutdown())
                            return;
                        discoveredServers.clear();
                        discoveredServers.addAll(servers);
                        // Sent even when nothing was found, so the screens always refresh their
                        // list.
                        send(new Intent(ACTION_PREFIX + "DISCOVERY_SUCCESS"));
                        if (!connectAfter)
                            return;
                        if (servers.isEmpty()) {
                            send(new Intent(ACTION_PREFIX + "NO_SERVER"));
                            return;
                        }
                        // The last server is matched by name, not host, and the last match wins.
                        // For servers A and B with last name "B", B is chosen; with no match, A,
                        // the first found.
                        ServerInfo last = prefs.contains("lastServerInfo") ? (ServerInfo)
                                JSON.parse(prefs.getString("lastServerInfo", "")) : null;
                        ServerInfo choice = servers.get(0);
                        for (ServerInfo info : servers)
                            if (last != null && info.name.equals(last.name))
                                choice = info;
                        // Called on the discovery thread.
                        connectTo(choice, 0);
                    }

                    @Override
                    public void onError(String message) {
                        send(new Intent(ACTION_PREFIX + "DISCOVERY_ERROR").putExtra("message", message));
                    }
                };
                discoverer.run();
            }
        });
    }

    // Players

    /**
     * Makes the player current: its status and menus are asked for, and the screens follow.
     */
    private void selectPlayer(String playerId) {
        SqueezeCmd cmd = getSqueezeCmd();
        // An id the server hasn't listed is ignored, and no broadcast is sent.
        if (cmd == null || playerId == null || getPlayer(playerId) == null)
            return;
        send(new Intent(ACTION_PREFIX + "PLAYER_CHANGING"));
        // Cleared so that a later empty player list reports NO_PLAYER again.
        noPlayer = false;
        // With no previous status, the first status of the new player always sends its power.
        currentStatus = null;
        cmd.selectPlayer(playerId);
        havePlayer = true;
        send(new Intent(ACTION_PREFIX + "PLAYER_CHANGED").putExtra("playerId", playerId));
        send(new Intent(ACTION_PREFIX + "HAVE_PLAYER"));
        // The menu manager listens on its own category, so this one isn't sent through send().
        broadcaster.sendBroadcast(new Intent(ACTION_PREFIX + "INIT_MENU").addCategory(ACTION_PREFIX + "EVENT_MENU_MANAGER")
                .putExtra("playerId", playerId));
        PlayerEntry player = getPlayer(playerId);
        // The power reported with the server status, until the player's own status arrives.
        send(new Intent(ACTION_PREFIX + "PLAYER_POWER_CHANGED").putExtra("power", player.powered));
        updatePlayerState();
    }

    private void onServerStatus(SqueezeCmd cmd, ServerStatus status) {
        serverStatus = status;
        synchronized (players) {
            players.clear();
            for (ServerStatus.Item item : status.players) {
                PlayerEntry player = new PlayerEntry();
                player.id = item.playerId;
                player.name = item.name;
                player.model = item.model;
                // Only the model "http" gets the http protocol; every other model counts as
                // slimproto.
                player.protocol = "http".equals(item.model) ? "http" : "slimproto";
                player.powered = item.power;
                players.put(player.id, player);
            }
        }
        send(new Intent(ACTION_PREFIX + "RCVD_SERVER_STATUS"));
        if (players.isEmpty()) {
            // SqueezeCmd has already dropped the player. Told once per connection or player loss.
            if (!noPlayer) {
                noPlayer = true;
                havePlayer = false;
                currentStatus = null;
                send(new Intent(ACTION_PREFIX + "NO_PLAYER"));
                updatePlayerState();
            }
        } else if (cmd.playerId == null || getPlayer(cmd.playerId) == null) {
            String id = pendingPlayerId;
            pendingPlayerId = null;
            if (getPlayer(id) == null) {
                synchronized (players) {
                    id = players.isEmpty() ? null : players.keySet().iterator().next();
                }
            }
            selectPlayer(id);
        } else if (getPlayer(pendingPlayerId) != null) {
            selectPlayer(pendingPlayerId);
            pendingPlayerId = null;
        }
    }

    private void onPlayerStatus(PlayerStatus status) {
        PlayerStatus previous = currentStatus;
        currentStatus = status;
        PlayerEntry player = getCurrentPlayer();
        if (player != null)
            player.powered = status.power;
        // Sent for the first status of a player and whenever its power flips.
        if (previous == null || previous.power != status.power)
            send(new Intent(ACTION_PREFIX + "PLAYER_POWER_CHANGED").putExtra("power", status.power));
        sendPlayerStatus();
        sendDisplayStatus();
        updatePlayerState();
        castManager.updatePlayback(status.power, playerState.playing, false);
    }

    private void sendPlayerStatus() {
        PlayerStatus status = currentStatus;
        SqueezeCmd cmd = getSqueezeCmd();
        PlayerEntry player = getCurrentPlayer();
        if (status == null || cmd == null || player == null)
            return;
        // FooterFragment goes on from PLAYER_STATUS to its DISPLAY_STATUS branch.
        send(new Intent(ACTION_PREFIX + "PLAYER_STATUS").putExtra("playerId", player.id)
                .putExtra("playerName", status.playerName != null ? status.playerName : player.name)
                .putExtra("playlistRepeat", (int) status.playlistRepeat)
                .putExtra("playlistShuffle", (int) status.playlistShuffle)
                .putExtra("sleep", status.sleep)
                .putExtra("canSeek", status.canSeek)
                .putExtra("power", status.power)
                .putExtra("syncMaster", status.syncMaster)
                .putExtra("syncSlaves", status.syncSlaves)
                .putExtra("time", cmd.elapsedMillis)
                .putExtra("isPlaying", cmd.isPlaying()));
    }

    private void sendDisplayStatus() {
        SqueezeCmd cmd = getSqueezeCmd();
        PlayerEntry player = getCurrentPlayer();
        if (cmd == null || player == null)
            return;
        PlayerStatus status = currentStatus;
        send(new Intent(ACTION_PREFIX + "DISPLAY_STATUS").putExtra("playerId", player.id)
                .putExtra("isPlaying", cmd.isPlaying())
                .putExtra("playerName", status != null && status.playerName != null ? status.playerName : player.name));
    }

    private void sendVolume() {
        // The maximum is fixed at 100; without a connection the value is -1.
        send(new Intent(ACTION_PREFIX + "VOLUME_CHANGED").putExtra("isCurrentPlayer", true)
                .putExtra("value", getCurrentVolume()).putExtra("maxVolume", 100));
    }

    /**
     * What the notification and the cast and wear devices show.
     */
    private void updatePlayerState() {
        SqueezeCmd cmd = getSqueezeCmd();
        Map<String, Object> track = cmd != null ? cmd.getStatusCopy() : null;
        PlayerStatus status = currentStatus;
        PlayerEntry player = getCurrentPlayer();
        // Not connected comes first, then no player; only with both a connection and a player is
        // the mode PLAYER.
        playerState.displayMode = !isConnected() ? DisplayMode.NOT_CONNECTED
                : player == null ? DisplayMode.NO_PLAYER : DisplayMode.PLAYER;
        playerState.track = text(track, "track");
        playerState.artist = text(track, "artist");
        playerState.album = text(track, "album");
        playerState.playerName = player != null ? player.name : "";
        playerState.durationSeconds = status != null ? status.duration : 0;
        playerState.progressSeconds = cmd != null ? cmd.elapsedMillis / 1000.0 : 0;
        playerState.playing = cmd != null && cmd.isPlaying();
        playerState.trackCount = status != null ? status.playlistTracks : 0;
        // Without a current track, the artwork is a drawable resource id instead of a URL.
        Object artwork = track != null ? SqueezeUtils.getArtworkUrl(cmd.getBaseUrl(), track) : R.drawable.no_cover_small;
        playerState.smallCover = playerState.displayIcon = playerState.thumbnailCover = artwork;
        // The cast screen's audio info (format or replay gain), its next song and whether the app
        // loads the pictures for it: the cast device can't log in to the server.
        playerState.formatInfo = track != null ? ContentHelper.formatSubtitle(track, 1) : "";
        playerState.replayGainInfo = track != null ? ContentHelper.formatSubtitle(track, 2) : "";
        Map<String, Object> next = cmd != null ? cmd.getTrackInfo() : null;
        playerState.nextTitle = text(next, "track");
        playerState.nextArtwork = next != null ? SqueezeUtils.getArtworkUrl(cmd.getBaseUrl(), next) : null;
        playerState.artworkNeedsLogin = cmd != null && cmd.username != null;
        notification.refreshNotification();
    }

    private static String text(Map<String, Object> track, String key) {
        Object value = track != null ? track.get(key) : null;
        // Missing maps and missing values both become "".
        return value != null ? value.toString() : "";
    }

    private void send(Intent intent) {
        // Every event gets the category, since the screens' filters require it.
        broadcaster.sendBroadcast(intent.addCategory(CATEGORY));
    }

    // Events of the two server connections, on their queue threads

    @Override
    public void onEvent(int type, String tag, Object data, SqueezeCmd server) {
        // For example, events from the MySqueezebox connection are dropped while the local one is
        // current.
        if (server != getSqueezeCmd())
            return;
        switch (type) {
            case SqueezeCmd.SERVER_CONNECT:
                if ("connected".equals(tag)) {
                    loginMessage = null;
                    // A new connection makes the auto-load item wait to be opened again.
                    autoLoadState = LoadState.WAITING;
                    send(new Intent(ACTION_PREFIX + "SERVER_CONNECTED"));
                } else if (!server.connected) {
                    // The end of an earlier connection can be told after the next one is up.
                    havePlayer = noPlayer = false;
                    currentStatus = null;
                    synchronized (players) {
                        players.clear();
                    }
                    menuManager.clearMenu();
                    send(new Intent(ACTION_PREFIX + "SERVER_DISCONNECT"));
                    if (reconnect) {
                        // Cleared first, so the flag leads to exactly one connect.
                        reconnect = false;
                        // After the screens have taken the disconnect.
                        handler.post(this::connect);
                    }
                }
                updatePlayerState();
                break;
            case SqueezeCmd.SERVER_STATUS:
                // A status of a connection that has ended, or is ending for a switch, would choose
                // a player for the next one.
                if (server.connected && !reconnect)
                    onServerStatus(server, (ServerStatus) data);
                break;
            case SqueezeCmd.PLAYER_STATUS:
                onPlayerStatus((PlayerStatus) data);
                break;
            case SqueezeCmd.POSITION_UPDATE:
                // The data is elapsed milliseconds; dividing by 1000.0 gives the seconds stored in
                // playerState.
                send(new Intent(ACTION_PREFIX + "POSITION_CHANGED").putExtra("value", (Long) data));
                playerState.progressSeconds = (Long) data / 1000.0;
                notification.refreshNotification();
                castManager.updatePlayback(false, playerState.playing, true);
                break;
            case SqueezeCmd.VOLUME_CHANGE:
                sendVolume();
                break;
            case SqueezeCmd.FAVORITES_CHANGE:
                send(new Intent(ACTION_PREFIX + "FAVORITES_CHANGED"));
                break;
            case SqueezeCmd.DISPLAY_MESSAGE: {
                DisplayMessage message = (DisplayMessage) data;
                if (message != null && message.display != null && message.display.text != null) {
                    // A text array is shown as several messages, any other value as one string.
                    if (message.display.text instanceof Object[])
                        ServerMessageHelper.showServerMessages(this, handler, tabletMode, (Object[]) message.display.text);
                    else
                        ServerMessageHelper.showServerMessage(this, handler, tabletMode,
                                message.display.text.toString(), null, null);
                }
                break;
            }
            case SqueezeCmd.ERROR_MSG:
                // A broken connection also changes what the notification shows; a failed connect
                // or handshake is reported with the connection's mode.
                if ("connection_broken".equals(tag)) {
                    playerState.displayMode = DisplayMode.CONNECTION_BROKEN;
                    notification.refreshNotification();
                    send(new Intent(ACTION_PREFIX + "CONNECTION_BROKEN").putExtra("message", String.valueOf(data)));
                } else if ("connection_failed".equals(tag) || "handshake".equals(tag)) {
                    send(new Intent(ACTION_PREFIX + "CONNECT_ERROR").putExtra("serverType", connectionMode)
                            .putExtra("message", String.valueOf(data)));
                } else {
                    send(new Intent(ACTION_PREFIX + "ERROR_MSG").putExtra("message", String.valueOf(data)));
                }
                break;
        }
    }

    /**
     * A failed handshake: 401 asks for the server's login, anything else is a connect error.
     */
    @Override
    public void onError(SqueezeCmd server, int code, String message) {
        if (code == HttpStatus.UNAUTHORIZED_401) {
            // The message is kept only when a user name was tried, so a first login prompt comes
            // without an error text.
            loginMessage = server.username != null ? message : null;
            send(new Intent(ACTION_PREFIX + "LOGIN_REQ"));
        } else {
            send(new Intent(ACTION_PREFIX + "CONNECT_ERROR").putExtra("serverType", connectionMode)
                    .putExtra("message", code + " " + message));
        }
    }

    // Requests of the screens

    private final BroadcastReceiver internalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The prefix is stripped so the switches compare the short names.
            String action = intent.getAction().substring(ACTION_PREFIX.length());
            SqueezeCmd cmd = getSqueezeCmd();
            // These requests work without a connection, or check for one themselves.
            switch (action) {
                case "INTERNAL_PLAYER_SELECT":
                    selectPlayer(intent.getStringExtra("playerId"));
                    return;
                case "dialog.LoginDialog.POSITIVE_RETURN":
                    connect(intent.getStringExtra("username"), intent.getStringExtra("password"));
                    return;
                case "ACTIVITY_EXIT":
                    // With bgConnected off, leaving the activity disconnects and stops the
                    // service.
                    if (!prefs.getBoolean("bgConnected", true)) {
                        disconnect();
                        stopSelf();
                    }
                    return;
                case "SEND_STATUS":
                    // A type of DISPLAY_STATUS asks for the short display status; any other type,
                    // or none, for the full player status.
                    if ((ACTION_PREFIX + "DISPLAY_STATUS").equals(intent.getStringExtra("type")))
                        sendDisplayStatus();
                    else
                        sendPlayerStatus();
                    return;
                case "REFRESH_VOLUME":
                    sendVolume();
                    return;
                case "REFRESH_POSITION":
                    if (cmd != null)
                        send(new Intent(ACTION_PREFIX + "POSITION_CHANGED").putExtra("value", cmd.elapsedMillis));
                    return;
            }
            // Everything below needs a connection.
            if (cmd == null)
                return;
            switch (action) {
                case "INTERNAL_PLAY":
                    if (cmd.isPlaying())
                        cmd.pause();
                    else
                        cmd.play();
                    break;
                case "INTERNAL_FORCE_PAUSE":
                    cmd.pauseWithDelay();
                    break;
                case "INTERNAL_STOP":
                    cmd.sendCommand(null, "stop");
                    break;
                case "INTERNAL_FWD":
                    cmd.fastForward();
                    break;
                case "INTERNAL_REW":
                    cmd.rewind();
                    break;
                case "INTERNAL_SEEK_FWD":
                    // A positive time seeks by that amount; without one, the button acts as fast
                    // forward.
                    if (intent.getIntExtra("time", 0) > 0)
                        cmd.seekForward(intent.getIntExtra("time", 0));
                    else
                        cmd.fastForward();
                    break;
                case "INTERNAL_SEEK_REW":
                    if (intent.getIntExtra("time", 0) > 0)
                        cmd.seekBackward(intent.getIntExtra("time", 0));
                    else
                        cmd.rewind();
                    break;
                case "INTERNAL_POSITION":
                    // The value is scaled by 1000 before seekTo; for example, 95 becomes 95000.0.
                    cmd.seekTo(intent.getIntExtra("value", 0) * 1000.0);
                    break;
                case "INTERNAL_VOLUP":
                    cmd.increaseVolume(0);
                    break;
                case "INTERNAL_VOLDN":
                    cmd.decreaseVolume(0);
                    break;
                case "INTERNAL_VOLUME":
                    cmd.setVolume(intent.getIntExtra("value", 0));
                    if (intent.getBooleanExtra("show", false))
                        send(new Intent(ACTION_PREFIX + "INTERNAL_SHOW_VOLUME"));
                    break;
                case "INTERNAL_SEARCH":
                    searchAndPlay(cmd, intent);
                    break;
            }
        }
    };

    private final BroadcastReceiver remoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(ACTION_PREFIX.length());
            if ("REMOTE_CLOSE".equals(action)) {
                // Tells the screens to exit, removes the notification and stops the service.
                send(new Intent(ACTION_PREFIX + "EXIT"));
                notification.hideNotification();
                stopSelf();
            } else if ("REMOTE_CONNECT".equals(action)) {
                connect();
            } else {
                // REMOTE_VOLUP becomes INTERNAL_VOLUP, and so on, and goes through
                // internalReceiver like a screen's request.
                broadcaster.sendBroadcast(new Intent(ACTION_PREFIX + action.replace("REMOTE_", "INTERNAL_")).addCategory(CATEGORY));
            }
        }
    };

    /**
     * A dock, or the charger, came or went (the state the device had when this registered is
     * not news).
     */
    private final BroadcastReceiver dockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering a dock receiver delivers the current dock state at once; that first
            // delivery is skipped.
            if (isInitialStickyBroadcast())
                return;
            send(new Intent(ACTION_PREFIX + "DOCK_MODE"));
            send(new Intent(ACTION_PREFIX + "WAKE_MODE"));
        }
    };

    /**
     * A voice search: the first match of the most specific field given is played; with no field,
     * random tracks.
     */
    private static void searchAndPlay(final SqueezeCmd cmd, Intent intent) {
        // Checked from most to least specific; only the first field with text is searched, and
        // only one search is sent.
        String[][] fields = {{"PLAYLIST", "playlists", "playlist_id"}, {"TITLE", "tracks", "track_id"},
                {"ALBUM", "albums", "album_id"}, {"ARTIST", "artists", "artist_id"}, {"GENRE", "genres", "genre_id"}};
        for (final String[] field : fields) {
            String query = intent.getStringExtra(ACTION_PREFIX + "INTERNAL_SEARCH_EXTRA_" + field[0]);
            if (query == null || query.isEmpty())
                continue;
            cmd.sendSimpleCommand(new SqueezeCmd.ResponseCallback() {
                @Override
                public void onSuccess(Object data, Object callbackData) {
                    // A track search replies in "titles_loop", the others in "<type>_loop". For
                    // example, ALBUM "X" sends albums 0 1 search:X, and a first result with id 42
                    // plays album_id:42.
                    Object loop = ((Map) data).get(("tracks".equals(field[1]) ? "titles" : field[1]) + "_loop");
                    // A reply with no results plays nothing.
                    if (loop instanceof Object[] && ((Object[]) loop).length > 0)
                        cmd.sendPlaylistControl("play", field[2] + ":" + ((Map) ((Object[]) loop)[0]).get("id"));
                }

                @Override
                public boolean onFailure(Object data, Object callbackData) {
                    return false;
                }
            }, field[1], 0, 1, "search:" + query);
            return;
        }
        // Reached only when no field had text.
        cmd.sendCommand(null, "randomplay", "tracks");
    }
}
