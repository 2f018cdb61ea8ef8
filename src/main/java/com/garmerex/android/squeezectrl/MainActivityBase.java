package com.garmerex.android.squeezectrl;

import app.signature.SignatureUtils;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.cast.PlaybackController;
import com.garmerex.android.squeezectrl.dialog.AboutDialog;
import com.garmerex.android.squeezectrl.dialog.AnimatorDisabledDialog;
import com.garmerex.android.squeezectrl.dialog.BackgroundSelector;
import com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog;
import com.garmerex.android.squeezectrl.dialog.ConnectionBrokenDialog;
import com.garmerex.android.squeezectrl.dialog.ErrorDialog;
import com.garmerex.android.squeezectrl.dialog.ImageViewerDialog;
import com.garmerex.android.squeezectrl.dialog.LoginDialog;
import com.garmerex.android.squeezectrl.dialog.NewFeaturesDialog;
import com.garmerex.android.squeezectrl.dialog.NoSBPlayerDialog;
import com.garmerex.android.squeezectrl.dialog.NoServerDialog;
import com.garmerex.android.squeezectrl.dialog.WelcomeDialog;
import com.garmerex.android.squeezectrl.download.SongDownload;
import com.garmerex.android.squeezectrl.server.PlayerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;
import com.google.android.material.snackbar.Snackbar;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class MainActivityBase extends AppCompatActivity
        implements PopupMenu.OnMenuItemClickListener {
    /**
     * Created on the thread that constructs the activity, the UI thread, so posted runnables run
     * there after the current callback.
     */
    protected Handler uiHandler = new Handler();
    /**
     * Retries queued by the dialog helpers while paused; onStart runs them in order on the UI
     * thread.
     */
    protected ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    protected SharedPreferences prefs;
    protected SharedPreferences privatePrefs;
    protected LocalBroadcastManager localBroadcaster;
    protected FragmentManager fragmentManager = null;
    /*
     * True while the activity is paused or stopped; dialogs and other fragment
     * transactions are queued until onStart runs them.
     */
    protected volatile boolean paused = true;
    protected ServerManager serverManager;

    protected IntentFilter mainFilter, serviceFilter;
    protected LayoutHelper contentController;

    private InitTask initTask;
    private SearchController searchController;
    private BackgroundHelper backgroundController;

    public static final List<String> NAV_NODES;
    private boolean serviceBound = false;

    private View connectButton;
    private int connectMenuTitle = R.string.menu_connect;
    private ActionMode actionMode = null;

    private boolean playerConnected = false;
    private boolean autoConnectPending = false;

    /**
     * Errors that couldn't be shown, kept in arrival order with exact duplicates dropped. They are
     * written to private prefs in onDestroy, read back in onCreate, and shown and cleared in
     * onStart.
     */
    private Set<String> pendingErrors = new LinkedHashSet<String>();

    boolean tabletLayout = false;
    /**
     * Tablet mode as stored before onCreate forced it off; onDestroy puts it back.
     */
    private boolean wasTabletMode = false;
    private boolean nowPlayingOnStart = false;
    private boolean recreating = false;
    private boolean orientationChanging = false;

    /**
     * Keeps the normal layout instead of the dock layout. It survives recreation through saved
     * state and is reset by dockExitRunnable or DOCK_MODE.
     */
    boolean forceNoDock = false;

    protected boolean controlsVisible = true;
    protected boolean docked = false;
    /**
     * True while a sub-activity is being opened, so stop and start treat the switch as a pause
     * rather than a leave.
     */
    boolean launchingSubActivity = false;

    /**
     * Above 0 means a cast route is known; read by REQUEST_CAST_ROUTE_STATUS.
     */
    protected int castRouteCount = 0;

    private String pendingPlayerId = null;

    /** A voice search that waits for the server manager to have a player. */
    private Intent pendingSearch = null;
    
    static {
        androidx.appcompat.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Positions in this list are the case labels of the SHOW_NEXT_WINDOW switch in
        // navReceiver; for example "playlist" is 7 and "backNowPlaying" is 8. Reordering the list
        // changes which case runs.
        NAV_NODES = Arrays.asList("appGallery", "home", "nowPlaying", "parent",
                "grandparent", "refresh", "refreshOrigin", "playlist", "backNowPlaying");
    }
    
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding happens only in onStart of a non-docked instance, after onCreate has made
            // backgroundController.
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            MainActivityBase.this.serverManager = binder.getServerManager();
            backgroundController.serverManager = serverManager;

            if (searchController != null)
                searchController.serverManager = serverManager;

            serverManager.onActivityBound();
            // The flag is set and waiters are woken under the same monitor InitTask waits on.
            // Otherwise the task could read the flag as false and then wait after the only
            // notifyAll had already gone out.
            synchronized (MainActivityBase.this.serviceConnection) {
                serviceBound = true;
                MainActivityBase.this.serviceConnection.notifyAll();
            }
        }

        @Override
		public void onServiceDisconnected(ComponentName name) {
            Log.e("MainActivity", "onServiceDisconnected");
            // Nothing is woken here; InitTask only waits for the first bind.
            serviceBound = false;
        }
    };
    
    /*
     * Selects the player requested by a launch intent once the server
     * manager reports that it has a player.
     */
    private BroadcastReceiver playerSelectReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            if (pendingPlayerId != null && intent != null
                    && "com.garmerex.android.squeezectrl.HAVE_PLAYER".equals(intent.getAction())) {
                localBroadcaster.sendBroadcast(new Intent(
                        "com.garmerex.android.squeezectrl.INTERNAL_PLAYER_SELECT").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("playerId", pendingPlayerId));
                pendingPlayerId = null;
            }
            if (pendingSearch != null) {
                localBroadcaster.sendBroadcast(pendingSearch);
                pendingSearch = null;
            }
            // Unregisters on any delivery, so each registration handles at most one broadcast.
            try {
                localBroadcaster.unregisterReceiver(playerSelectReceiver);
            } catch (Exception e) {
                /* May already be unregistered. */
            }
        }
    };
    
    /**
     * Ends a timed stay out of the dock layout. Recreating with forceNoDock false lets onCreate
     * pick the dock layout again if its conditions still hold.
     */
    private Runnable dockExitRunnable = new Runnable() {
        @Override
        public void run() {
            forceNoDock = false;
            recreate();
        }
    };
    
    private BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Resources res = getResources();
            // Any error stops the spinner, even one without an action.
            if (contentController != null)
                contentController.scheduleSpinner(false);
            if (action == null)
                return;
            switch (action) {
                case "com.garmerex.android.squeezectrl.NO_NETWORK":
                    // No-network stays hidden while a broken-connection dialog is up.
                    if (fragmentManager.findFragmentByTag("connection_broken") == null) {
                        showErrorDialog(res.getText(R.string.server_error_no_network).toString(),
                                "no_network", false);
                    }
                    break;
                case "com.garmerex.android.squeezectrl.NO_SERVER":
                    showNoServerDialog();
                    break;
                case "com.garmerex.android.squeezectrl.DISCOVERY_ERROR":
                    showErrorOrQueue(context.getString(R.string.server_discovery_error) +
                                    intent.getStringExtra("message"),
                            "discovery_error", false, false, true);
                    Log.i("MainActivity", getString(R.string.menu_connect) +
                            " " + getString(connectMenuTitle));
                    if (contentController != null &&
                            connectMenuTitle == R.string.menu_connect)
                        contentController.scheduleSpinner(false);
                    break;
                case "com.garmerex.android.squeezectrl.CONNECTION_FAILED":
                    showErrorDialog(intent.getStringExtra("message"),
                            "connection_failed", false);
                    break;
                case "com.garmerex.android.squeezectrl.SERVER_ERROR":
                case "com.garmerex.android.squeezectrl.PLAYLIST_ERROR":
                case "com.garmerex.android.squeezectrl.ERROR":
                case "com.garmerex.android.squeezectrl.ERROR_MSG":
                    // Generic errors force a new dialog even when one with the "error" tag is
                    // shown.
                    showErrorDialog(intent.getStringExtra("message"),
                            "error", true);
                    break;
                case "com.garmerex.android.squeezectrl.NO_PLAYER":
                    showErrorDialog(getResources().getText(R.string.server_error_no_player).
                            toString(), "no_player", false);
                    break;
                case "com.garmerex.android.squeezectrl.SERVER_SWITCH_ERROR":
                    showErrorDialog("Error switching server: " +
                            intent.getStringExtra("message"),
                            "error", true);
                    break;
                case "com.garmerex.android.squeezectrl.CONNECT_ERROR":
                    showConnectErrorDialog(intent.getIntExtra("serverType", -1),
                            intent.getStringExtra("message"));
                    break;
                default:
                    break;
            }
        }
    };
    
    private BroadcastReceiver navReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {
                case "com.garmerex.android.squeezectrl.ENABLE_HEADER_MENU":
                    contentController.restoreFromIntent(intent);
                    break;
                case "com.garmerex.android.squeezectrl.HEADER_MENU_CLOSE":
                    contentController.fadeOutScrim(intent.getIntExtra("type", 0));
                    break;
                // Tap and long press swap actions when singleTapPlayerSelector is on.
                case "com.garmerex.android.squeezectrl.PLAYER_NAME_TAP":
                    if (prefs.getBoolean("singleTapPlayerSelector", false)) {
                        openPlayerSelectorAlt();
                    } else {
                        openPlayerSelector();
                    }
                    break;
                case "com.garmerex.android.squeezectrl.PLAYER_NAME_LONG_PRESS":
                    if (!prefs.getBoolean("singleTapPlayerSelector", false)) {
                        openPlayerSelectorAlt();
                    } else {
                        openPlayerSelector();
                    }
                    break;
                case "com.garmerex.android.squeezectrl.LAUNCH_PLAYER_MANAGER":
                    openPlayerManager();
                    break;
                case "com.garmerex.android.squeezectrl.TITLE_CHANGE":
                    contentController.setTitle(intent.getStringExtra("title"));
                    break;
                case "com.garmerex.android.squeezectrl.PUSH_MENU": {
                    String node = intent.getStringExtra("node");
                    boolean useBackStack = intent.getBooleanExtra("useBackStack", true);
                    contentController.showMenuFragment(node, useBackStack);
                    break;
                }
                case "com.garmerex.android.squeezectrl.PUSH_SUBMENU": {
                    Bundle fragmentArgs = intent
                            .getBundleExtra("fragmentArgs");
                    SubMenuFragment listFragment = SubMenuFragment.newInstance(fragmentArgs);
                    // The time in milliseconds keeps the tag and back stack name unique for each
                    // push.
                    String windowId = "SUBMENU_" + System.currentTimeMillis();
                    contentController.showListFragment(listFragment, windowId, windowId);
                    break;
                }
                case "com.garmerex.android.squeezectrl.PUSH_CONTENT": {
                    Bundle fragmentArgs = intent
                            .getBundleExtra("fragmentArgs");
                    ContentListFragment listFragment = ContentListFragment.newInstance(fragmentArgs);
                    // A window id from the arguments is reused as tag and back stack name. An
                    // empty or absent one falls back to a time-based id.
                    String windowId = fragmentArgs.getString("windowId");
                    if (windowId == null || windowId.isEmpty())
                        windowId = "CONTENT_" + System.currentTimeMillis();
                    contentController.showListFragment(listFragment, windowId, windowId);
                    break;
                }
                case "com.garmerex.android.squeezectrl.PUSH_IMAGEVIEWER": {
                    // Image viewers pushed while paused are dropped. In tablet mode the viewer is
                    // a dialog, otherwise a list fragment, and a failed commit is ignored.
                    if (paused)
                        break;
                    String title = intent.getStringExtra("title");
                    ArrayList imgList =
                            (ArrayList) intent.getSerializableExtra("imageList");
                    String fragmentId = "IMAGEVIEWER_" + System.currentTimeMillis();
                    try {
                        if (privatePrefs.getBoolean("tabletMode", false)) {
                            ImageViewerDialog.newInstance(title, imgList).
                                    show(fragmentManager, fragmentId);
                        } else {
                            ImageViewerFragment imgFragment = ImageViewerFragment.newInstance(title, imgList);
                            contentController.showListFragment(imgFragment, fragmentId, fragmentId);
                        }
                    } catch (IllegalStateException e) {
                    }
                    break;
                }
                case "com.garmerex.android.squeezectrl.NODE_CHANGE":
                    if (contentController != null) {
                        String node = intent.getStringExtra("node");
                        String nodeText = intent.getStringExtra("name");
                        contentController.navigateTo(node, nodeText);
                    }
                    break;
                case "com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW": {
                    String windowId = intent.getStringExtra("nextWindow");
                    Map item = (Map) intent.getSerializableExtra("item");
                    // The case numbers are positions in NAV_NODES. An unknown window id gives -1
                    // and does nothing here.
                    switch (NAV_NODES.indexOf(windowId)) {
                        case 0:
                            uiHandler.post(appGalleryRunnable);
                            break;
                        case 1:
                            uiHandler.post(homeRunnable);
                            break;
                        // backNowPlaying reloads the playlist and goes back, then falls through to
                        // also show now playing.
                        case 8:
                            localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST").
                                    addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER"));
                            uiHandler.post(backRunnable);
                            /* Continues with now playing. */
                        case 2:
                            uiHandler.post(nowPlayingRunnable);
                            break;
                        case 3:
                        case 4:
                            // Parent navigation is skipped for items from a context menu.
                            if (item != null && item.containsKey("isContextMenu")) {
                                break;
                            }
                            // grandparent steps up once more first
                            if ("grandparent".equals(windowId))
                                uiHandler.post(() -> {
                                    if (contentController != null && fragmentManager.getBackStackEntryCount() > 0)
                                        contentController.showTagFragment(true, null);
                                });
                            uiHandler.post(navigateUpRunnable);
                            break;
                        case 5:
                        case 6:
                            uiHandler.post(popNavigationRunnable);
                            break;
                        // The reload broadcast goes out first. The posted back and refresh
                        // runnables then run in that order, after this receiver returns.
                        case 7:
                            localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST").
                                    addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER"));
                            uiHandler.post(backRunnable);
                            uiHandler.post(refreshRunnable);
                            break;
                        default:
                            break;
                    }
                    // The spinner is hidden for every next window, known or not.
                    contentController.scheduleSpinner(false);
                    break;
                }
                case "com.garmerex.android.squeezectrl.JUMP_NOWPLAYING":
                    uiHandler.post(nowPlayingRunnable);
                    break;
                case "com.garmerex.android.squeezectrl.JUMP_BACK":
                    uiHandler.post(backRunnable);
                    break;
                case "com.garmerex.android.squeezectrl.JUMP_HOME":
                    uiHandler.post(homeRunnable);
                    break;
                case "com.garmerex.android.squeezectrl.SWITCH_SOURCE":
                    dismissDialog("bg_selector");
                    disconnectSession();
                    if (contentController != null)
                        contentController.scheduleSpinner(true);
                    break;
                // Controls are set to the opposite of the action bar's current visibility, or
                // shown when there is no action bar. A "visible" extra overrides this.
                case "com.garmerex.android.squeezectrl.TOGGLE_CONTROLS": {
                    ActionBar actionBar = getDelegate().getSupportActionBar();
                    if (actionBar == null)
                        controlsVisible = true;
                    else
                        controlsVisible = !actionBar.isShowing();
                    if (intent.hasExtra("visible")) {
                        controlsVisible = intent.getBooleanExtra("visible", true);
                    }
                    contentController.animateFooter(controlsVisible);
                    break;
                }
                case "com.garmerex.android.squeezectrl.LOCAL_SEARCH_RETURN":
                    if (searchController.menuView != null && searchController.resultsVisible) {
                        if (!searchController.menuView.isShown()) {
                            searchController.menuView.setVisible(true);
                        }
                        searchController.menuView.setResultCounts(
                                intent.getIntExtra("artists", 0),
                                intent.getIntExtra("albums", 0),
                                intent.getIntExtra("genres", 0),
                                intent.getIntExtra("songs", 0)
                        );
                    }
                    break;
                case "com.garmerex.android.squeezectrl.RADIO_SEARCH_RETURN":
                    if (searchController.menuView != null && searchController.resultsVisible) {
                        if (!searchController.menuView.isShown()) {
                            searchController.menuView.setVisible(true);
                        }
                        searchController.menuView.setRadioResultCount(
                                intent.getIntExtra("count", 0)
                        );
                    }
                    break;
                case "com.garmerex.android.squeezectrl.SHOW_SPINNER":
                    if (contentController != null)
                        contentController.scheduleSpinner(intent.getBooleanExtra("visible", false));
                    break;
                case "com.garmerex.android.squeezectrl.SHOW_LEFT_PANEL":
                    contentController.hidePanelController();
                    break;
                case "com.garmerex.android.squeezectrl.SWITCH_VIEW":
                    contentController.switchViewTypeFromIntent(intent);
                    break;
                case "com.garmerex.android.squeezectrl.VIEW_SWITCHED": {
                    // The current background values are reset to -1 and null before reapplying for
                    // the current player. With no server manager or command object, no player is
                    // used.
                    BackgroundHelper background = backgroundController;
                    background.appliedDarken = -1;
                    background.appliedChoice = -1;
                    background.appliedPath = null;
                    background.applyBackground(background.serverManager != null && ServerManager.getSqueezeCmd() != null
                            ? ServerManager.getSqueezeCmd().playerId : null, true, false);
                    break;
                }
                case "com.garmerex.android.squeezectrl.WAKE_MODE":
                    SqueezeUtils.applyServerWakeFlags(MainActivityBase.this, serverManager,
                            prefs, prefs.getInt("stayAwake", 0));
                    break;
                // Any pending dock exit is cancelled first. A null content controller means the
                // dock layout is up, so the activity is recreated.
                case "com.garmerex.android.squeezectrl.DOCK_MODE":
                    forceNoDock = false;
                    uiHandler.removeCallbacks(dockExitRunnable);
                    if (contentController == null) {
                        recreate();
                        break;
                    }
                    if (privatePrefs.getBoolean("tabletMode", false)) {
                        // With tabletUsePhoneDock, recreate only when the wake flags call for the
                        // dock layout; otherwise just apply a pending view type. Without it, only
                        // a pending view type is applied.
                        if (prefs.getBoolean("tabletUsePhoneDock", false)) {
                            int flags = SqueezeUtils.parseFlags(prefs.getStringSet(
                                    "saveViewMode", null));
                            if (SqueezeUtils.shouldStayAwake(getApplicationContext(),
                                    prefs, flags)) {
                                recreate();
                            } else {
                                int pendingViewType = contentController.getPendingViewType();
                                if (pendingViewType >= 0) {
                                    contentController.switchViewType(pendingViewType);
                                }
                            }
                        } else {
                            int pendingViewType = contentController.getPendingViewType();
                            if (pendingViewType >= 0) {
                                contentController.switchViewType(pendingViewType);
                            }
                            break;
                        }
                    } else {
                        int flags = SqueezeUtils.parseFlags(prefs.getStringSet(
                                "phoneDockedViewMode", null));
                        if (SqueezeUtils.shouldStayAwake(getApplicationContext(),
                                prefs, flags)) {
                            recreate();
                        }
                    }
                    break;
                // The cast button is reported visible only when at least one cast route is known
                // and hideCastButton is off.
                case "com.garmerex.android.squeezectrl.REQUEST_CAST_ROUTE_STATUS":
                    if (castRouteCount > 0) {
                        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.CAST_BUTTON_VISIBLE").
                                putExtra("visible", !prefs.getBoolean("hideCastButton", false)));
                    } else {
                        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.CAST_BUTTON_VISIBLE").
                                putExtra("visible", false));
                    }
                    break;
                case "com.garmerex.android.squeezectrl.INTERNAL_SHOW_VOLUME":
                    if (contentController != null)
                        contentController.showVolumeBox();
                    break;
                case "com.garmerex.android.squeezectrl.MYSB_REG": {
                    SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                    if (squeezeCmd == null)
                        break;
                    try {
                        // The whole back stack is popped before the register command, and if the
                        // pop throws no command is sent.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (Exception e) {
                        break;
                    }
                    HashMap params = new HashMap();
                    params.put("service", "SN");
                    HashMap<String, Object> registerAction = new HashMap<>();
                    registerAction.put("cmd", new Object[]{"register"});
                    registerAction.put("params", params);
                    HashMap<String, Object> extras = new HashMap<>();
                    extras.put("text", intent.getStringExtra("title"));
                    ContentListFragment.openList(MainActivityBase.this, squeezeCmd,
                            "com.garmerex.android.squeezectrl.MainActivity_CALLBACK", null, registerAction, extras, -1, null,
                            new Object[0]);

                    break;
                }
                case "com.garmerex.android.squeezectrl.LOGIN_REQ": {
                    // Only one login dialog at a time; a request while paused is dropped, not
                    // queued.
                    if (paused || fragmentManager == null || fragmentManager.findFragmentByTag("login") != null)
                        break;
                    try {
                        LoginDialog.newInstance(ServerManager.getLoginInfo()).
                                show(fragmentManager, "login");
                    } catch (IllegalStateException e) {
                    }

                    break;
                }
                case "com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.RETRY":
                    checkPermissionsAndConnect();
                    break;
                case "com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.SELECT_SERVER": {
                    String serverJson = intent.getStringExtra("serverJS");
                    if (serverJson == null)
                        break;
                    ServerInfo info = (ServerInfo) JSON.parse(serverJson);
                    if (info == null)
                        break;
                    // For a MySB server only the source flags change before connecting.
                    if (info.isMySB) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("useLocal", false);
                        editor.putBoolean("useMySB", true);
                        editor.apply();
                    } else if (info.configured) {
                        // A stored server is found again by key in ServerManager.configuredServers, and
                        // its index is saved. When no entry matches, nothing is selected, but a
                        // connect is still started.
                        int count = ServerManager.configuredServers.length;
                        for (int index = 0; index < count; index++) {
                            ServerInfo stored = ServerManager.configuredServers[index];
                            if (stored.key == info.key) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("selectedServer", index);
                                editor.apply();
                                ServerManager.setCurrentServer(MainActivityBase.this, stored);
                                break;
                            }
                        }
                    } else {
                        // A server that isn't stored is selected directly, and selectedServer -1
                        // records that no stored entry is in use.
                        prefs.edit().putInt("selectedServer", -1).apply();
                        ServerManager.setCurrentServer(MainActivityBase.this, info);
                    }
                    checkPermissionsAndConnect();
                    break;
                }
                default:
                    break;
            }
        }
    };
    
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {
                // The first menu marks the player as connected, which enables player manager and
                // edit home in the options menu.
                case "com.garmerex.android.squeezectrl.RCVD_MENU": {
                    playerConnected = true;
                    View listLayout = findViewById(R.id.list_container);
                    if (listLayout != null)
                        listLayout.setVisibility(View.VISIBLE);
                    refreshOptionsMenu();
                    if (contentController != null)
                        contentController.scheduleSpinner(false);

                    break;
                }
                case "com.garmerex.android.squeezectrl.EMPTY_SOURCE_LIST":
                    if (contentController != null) {
                        Fragment fragment = contentController.getListFragment();
                        if (fragment instanceof MenuFragment) {
                            // If the source list empties while the source menu is open, navigation
                            // goes home.
                            if (((MenuFragment) fragment).node.equals("source")) {
                                uiHandler.post(homeRunnable);
                            }
                        }
                    }
                    break;
                case "com.garmerex.android.squeezectrl.SERVER_CONNECTING":
                    connectMenuTitle = R.string.menu_connecting;
                    refreshOptionsMenu();
                    setConnectButtonVisible(false);
                    if (contentController != null)
                        contentController.scheduleSpinner(true);
                    break;
                case "com.garmerex.android.squeezectrl.SERVER_CONNECTED":
                    // A successful connect discards any stored broken-connection message and both
                    // connection dialogs.
                    privatePrefs.edit().remove("connectionBrokenMsg").apply();
                    dismissDialog("connection_broken");
                    dismissDialog("connection_failed");
                    connectMenuTitle = R.string.menu_disconnect;
                    refreshOptionsMenu();
                    setConnectButtonVisible(false);
                    break;
                case "com.garmerex.android.squeezectrl.SERVER_DISCONNECT":
                    disconnectSession();
                    playerConnected = false;
                    connectMenuTitle = R.string.menu_connect;
                    setConnectButtonVisible(true);
                    if (contentController != null)
                        contentController.setTitle("");
                    privatePrefs.edit().remove("connectionBrokenMsg").apply();
                    dismissDialog("connection_broken");
                    refreshOptionsMenu();
                    break;
                // A pending jump to now playing is cancelled. A message that can't be shown now is
                // kept in private prefs for onStart.
                case "com.garmerex.android.squeezectrl.CONNECTION_BROKEN":
                    nowPlayingOnStart = false;
                    if (!paused) {
                        try {
                            ConnectionBrokenDialog.newInstance(
                                    intent.getStringExtra("message")).
                                    show(fragmentManager, "connection_broken");
                        } catch (Exception e) {
                            privatePrefs.edit().putString("connectionBrokenMsg",
                                    intent.getStringExtra("message")).
                                    apply();
                        }
                    } else {
                        privatePrefs.edit().putString("connectionBrokenMsg",
                                intent.getStringExtra("message")).
                                apply();
                    }
                    break;
                case "com.garmerex.android.squeezectrl.PLAYER_CHANGING": {
                    View layout = findViewById(R.id.list_container);
                    if (layout != null)
                        layout.setVisibility(View.INVISIBLE);
                    break;
                }
                // nowPlayingOnStart is used by at most one player change and cleared at the end.
                // In tablet mode, a player whose info.mode is 1 while the view type is 2 moves the
                // view to type 0. If the switch can't run now, type 0 is saved instead.
                case "com.garmerex.android.squeezectrl.PLAYER_CHANGED":
                    dismissDialog("no_player");
                    backgroundController.applyBackground(intent.getStringExtra("playerId"), true, false);
                    if (contentController != null) {
                        if (!(contentController.getListFragment() instanceof MenuFragment))
                            uiHandler.post(closeOverlayRunnable);
                        if (serverManager != null && ServerManager.isConnected()) {
                            if (!paused && nowPlayingOnStart) {
                                SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                                if (squeezeCmd != null && squeezeCmd.isPlaying())
                                    uiHandler.post(nowPlayingDockRunnable);
                            }
                            if (privatePrefs.getBoolean("tabletMode", false)) {
                                ServerManager.PlayerEntry player = serverManager.getCurrentPlayer();
                                if (player != null && player.info != null
                                        && player.info.mode == 1
                                        && LayoutHelper.getCurrentViewType() == 2) {
                                    if (!paused) {
                                        try {
                                            contentController.switchViewType(0);
                                        } catch (IllegalStateException e) {
                                            LayoutHelper.saveTabletViewType(MainActivityBase.this, prefs, 0);
                                        }
                                    } else {
                                        LayoutHelper.saveTabletViewType(MainActivityBase.this, prefs, 0);
                                    }
                                }
                            }
                        }
                    }
                    nowPlayingOnStart = false;
                    break;
                case "com.garmerex.android.squeezectrl.PLAYER_POWER_CHANGED": {
                    boolean state = intent.getBooleanExtra("power", true);
                    int flags = prefs.getInt("stayAwake", 0);
                    SqueezeUtils.applyWakeFlags(MainActivityBase.this, prefs, flags, state);
                    break;
                }
                case "com.garmerex.android.squeezectrl.NO_PLAYER":
                    dismissDialog("bg_selector");
                    disconnectSession();
                    break;
                case "com.garmerex.android.squeezectrl.EXIT":
                    // restoreSession clears SqueezeCtrl.autoConnect after use; reloading it here
                    // makes the next launch follow the setting again.
                    SqueezeCtrl.autoConnect = prefs.getBoolean("autoConnect", true);
                    finish();
                    break;
                case "com.garmerex.android.squeezectrl.LAUNCH_EXT_ACTIVITY":
                    // Marks the next stop as a sub-activity launch. onStop then keeps the
                    // connection and image loads, and the next onStart doesn't jump to now
                    // playing. restoreSession clears the flag.
                    launchingSubActivity = true;
                    break;
                case "com.garmerex.android.squeezectrl.ORIENTATION_CHANGE":
                    if (contentController == null)
                        break;
                    /*
                     * Keep the orientation while an image is shown, unless
                     * image orientation is locked in settings.
                     */
                    if (!(contentController.getListFragment() instanceof ImageViewerFragment) ||
                            prefs.getBoolean("lockImageOrientation", false))
                        setRequestedOrientation(prefs.getInt("orientation", -1));
                    break;
                case "com.garmerex.android.squeezectrl.IMAGE_ORIENTATION_LOCK_CHANGE":
                    if (contentController != null &&
                            contentController.getListFragment() instanceof ImageViewerFragment) {
                        // With the lock off the viewer may rotate freely (-1); with it on, the
                        // saved orientation applies.
                        if (!prefs.getBoolean("lockImageOrientation", false)) {
                            setRequestedOrientation(-1);
                        } else {
                            setRequestedOrientation(prefs.getInt("orientation", -1));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * These runnables are posted and may run after the layout has changed, so each checks
     * contentController first.
     */
    private final Runnable popNavigationRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;

            Fragment f = contentController.getListFragment();
            if (f instanceof BaseListFragment) {
                ((BaseListFragment)f).loadStack(null);
            } else if (f instanceof MenuFragment) {
                ServerManager.requestMenu(((MenuFragment) f).node, "menu", 0, 100, "direct:1");
            }
        }
    };

    private final Runnable refreshRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.showPlaylistPanel();
        }
    };

    private final Runnable nowPlayingRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.togglePlaylist(true);
        }
    };

    private final Runnable nowPlayingDockRunnable = new Runnable() {
        @Override
		public void run() {
            if (privatePrefs == null || contentController == null)
                return;

            try {
                if (privatePrefs.getBoolean("tabletMode", false)) {
                    if (contentController.panelController != null)
                        contentController.panelController.show();
                } else {
                    contentController.togglePlaylist(true);
                }
            } catch (IllegalStateException e) {
            }
        }
    };

    private final Runnable appGalleryRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.showTagFragment(true, "appGallery");
            Fragment f = contentController.getListFragment();
            if (f instanceof BaseListFragment) {
                ((BaseListFragment) f).loadStack(null);
            }
        }
    };
    
    private final Runnable homeRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.popToHome();
        }
    };

    private final Runnable closeOverlayRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.goHome(false);
        }
    };
    
    private final Runnable backRunnable = new Runnable() {
        @Override
		public void run() {
            if (contentController == null)
                return;
            contentController.showTagFragment(false, null);
        }
    };

    private final Runnable navigateUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (contentController == null || fragmentManager == null)
                return;

            // Steps up only when the back stack has an entry; the list fragment reloads its stack
            // either way.
            if (fragmentManager.getBackStackEntryCount() > 0)
                contentController.showTagFragment(true, null);

            Fragment f = contentController.getListFragment();
            if (f instanceof BaseListFragment)
                ((BaseListFragment)f).loadStack(null);
        }
    };
    
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null)
                return;

            switch (action) {
                case "com.garmerex.android.squeezectrl.INIT_APP":
                    SqueezeCtrl.showWelcome = false;
                    SqueezeCtrl.showNewFeatures = false;
                    restoreSession();
                    break;
                case "com.garmerex.android.squeezectrl.EXIT_APP":
                    if (serviceBound && serverManager != null)
                        serverManager.disconnect();
                    finish();
                    break;
                case "com.garmerex.android.squeezectrl.CONNECTION_BROKEN_DISMISS":
                    if (serviceBound && serverManager != null)
                        serverManager.disconnect();
                    showErrorDialog(intent.getStringExtra("msg"),
                            "error", true);
                    break;
                case "ErrorDialog.CLOSE":
                    if (intent.getBooleanExtra("hide", false)) {
                        String dialogTag = intent.getStringExtra("tag");
                        if (dialogTag != null && !dialogTag.isEmpty()) {
                            // A new set is written because a set read from SharedPreferences must
                            // not be changed in place. The stored tag then suppresses that dialog
                            // in showErrorOrQueue.
                            Set<String> hiddenDialogs = new HashSet<String>(prefs.getStringSet(
                                    "hiddenDialogs", new HashSet<String>()
                            ));
                            hiddenDialogs.add(dialogTag);
                            prefs.edit().putStringSet("hiddenDialogs",
                                    hiddenDialogs
                            ).apply();
                        }
                    }
                    break;
                default:
                    onCustomAction(action, intent);
            }
        }
    };

    /**
     * When false, the mode change item is hidden and its click does nothing.
     */
    protected abstract boolean canChangeMode();
    
    /*
     * Can be overridden to update options menu items in a subclass.
     */
    protected void updateMenuItems(Menu menu) {
    }

    /*
     * Can be overridden to set up views after the content view is set.
     */
    protected void setupViews() {
    };

    /*
     * Can be overridden to handle tablet setup in a subclass.
     */
    protected void onTabletSetup() {
    }

    abstract LayoutHelper createContentController(AppCompatActivity activity,
                                                  LocalBroadcastManager broadcastManager,
                                                  FragmentManager fragmentManager,
                                                  SearchController searchController,
                                                  SharedPreferences prefs,
                                                  SharedPreferences privatePrefs,
                                                  Bundle savedInstanceState);

    protected void onCustomAction(String action, Intent intent) {
    }
    
    /**
     * Dismisses the dialog with this tag now. When paused, or when the dismiss throws, a retry is
     * queued for the next onStart. A dialog that isn't there while running is ignored, with
     * nothing queued.
     */
    final void dismissDialog(final String tag) {
        if (!paused) {
            DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            if (dialog == null)
                return;
            try {
                dialog.dismiss();
                return;
            } catch (IllegalStateException e) {
                /* Queued below */
            }
        }
        /*
         * Queue the dismiss for when the activity is started again.
         */
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                dismissDialog(tag);
            }
        });
    }
    
    public final void navigateTo(String node, String nodeText) {
        if (serverManager != null) {
            if (nodeText != null) {
                serverManager.navigateTo(node, nodeText);
            } else {
                serverManager.navigateTo(node);
            }
        }
    }

    /**
     * At most one connect error dialog is shown, and a request while one is up is dropped. If the
     * dialog can't be shown now, it is queued with its values for the next onStart.
     */
    void showConnectErrorDialog(final int serverType, final String msg) {
        if (!paused) {
            if (fragmentManager == null ||
                    fragmentManager.findFragmentByTag("connect_error") != null) {
                return;
            }
            try {
                ConnectErrorDialog.newInstance("com.garmerex.android.squeezectrl.MainActivity_CALLBACK", serverType, msg).
                        show(fragmentManager, "connect_error");
                return;
            } catch (IllegalStateException e) {
            }
        }
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                showConnectErrorDialog(serverType, msg);
            }
        });
    }

    /**
     * At most one no-server dialog is shown. It is queued while paused or when showing throws.
     */
    void showNoServerDialog() {
        if (!paused) {
            if (fragmentManager.findFragmentByTag("no_server") != null) {
                return;
            }
            try {
                NoServerDialog.newInstance("com.garmerex.android.squeezectrl.MainActivity_CALLBACK").
                        show(fragmentManager, "no_server");
                return;
            } catch (IllegalStateException e) {
            }
        }
        pendingActions.add(new Runnable() {
            @Override
            public void run() {
                showNoServerDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code of the Preferences launch in onOptionsItemSelected. Result 12345
        // from it makes the next restoreSession connect automatically.
        if (requestCode == 123 &&
                resultCode == 12345) {
            autoConnectPending = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (actionMode == null) {
            // Back disconnects only when it leaves the last back stack entry and the server
            // manager asks for it. When the content controller handles back, super is not called.
            // While an action mode is open, back goes straight to super.
            boolean disconnectOnBack = fragmentManager.getBackStackEntryCount() == 1
                    && this.serverManager != null && this.serverManager.shouldDisconnectOnBack();
            if (contentController != null) {
                if (contentController.onBackPressed(disconnectOnBack)) {
                    if (disconnectOnBack)
                        this.serverManager.disconnect();
                    return;
                } else if (contentController.getListFragment() instanceof ImageViewerFragment) {
                    // Leaving the image viewer brings the controls back.
                    controlsVisible = true;
                }
            }
        }
        super.onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ((SqueezeCtrl) getApplication()).init();
        prefs = PreferenceHelper.getPreferences(this);
        SqueezeCtrl.autoConnect = prefs.getBoolean("autoConnect", true);
        privatePrefs = getSharedPreferences("private_data", MODE_PRIVATE);
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        fragmentManager = getSupportFragmentManager();

        initLayout();

        // On a screen that can't host the tablet layout, tablet mode is forced off for this
        // instance. The stored value is put back in onDestroy, so a later instance on a larger
        // screen keeps it.
        if (!isTabletScreen()) {
            tabletLayout = true;
            wasTabletMode = privatePrefs.getBoolean("tabletMode", false);
            privatePrefs.edit().putBoolean("tabletMode", false).
                    apply();
        }
        int theme, layoutId;
        if (savedInstanceState != null) {
            controlsVisible = savedInstanceState.getBoolean("isControlsVisible",
                    true);
            orientationChanging = savedInstanceState.getBoolean("orientationChange",
                    false);
            forceNoDock = savedInstanceState.getBoolean("forceNoDock", false);
        } else {
            int orientation = prefs.getInt("orientation", -1);
            // docked marks a first start whose stored orientation doesn't match the screen as it
            // is now. For such an instance, onStart skips binding and the receivers.
            boolean useDock = (orientation != computeRequestedOrientation());
            if (useDock) {
                // With no lock stored and none requested, there is nothing to change, so a
                // mismatch with computeRequestedOrientation doesn't count.
                if (orientation == -1 && orientation == getRequestedOrientation()) {
                    useDock = false;
                }
            }
            setRequestedOrientation(orientation);
            docked = useDock;
        }

        theme = R.style.sqzctrl_theme;
        layoutId = R.layout.main;

        // Tablet mode uses the dock layout only when tabletUsePhoneDock is on and the saveViewMode
        // wake flags say to stay awake. Phone mode uses it whenever the phoneDockedViewMode flags
        // say so. forceNoDock, restored from saved state, keeps the normal layout in both cases.
        if (privatePrefs.getBoolean("tabletMode", false)) {
            int flags = SqueezeUtils.parseFlags(prefs.getStringSet(
                    "saveViewMode", null));
            boolean useDock = prefs.getBoolean("tabletUsePhoneDock",
                    false);
            if (useDock && !forceNoDock && SqueezeUtils.shouldStayAwake(this,
                    prefs, flags)) {
                theme = R.style.sqzctrl_dock_theme;
                layoutId = R.layout.main_docked;
            } else {
                theme = R.style.sqzctrl_tablet_theme;
                layoutId = R.layout.tablet_main;
            }
        } else {
            int flags = SqueezeUtils.parseFlags(prefs.getStringSet(
                    "phoneDockedViewMode", null));
            if (!forceNoDock && SqueezeUtils.shouldStayAwake(this,
                    prefs, flags)) {
                theme = R.style.sqzctrl_dock_theme;
                layoutId = R.layout.main_docked;
            }
        }

        // The theme has to be set before super.onCreate and setContentView; otherwise views are
        // inflated without it.
        setTheme(theme);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        setupViews();

        registerReceivers();

        // The dock layout gets no search or content controller, so contentController stays null
        // and every path that uses it must check for that. Fragments restored from saved state are
        // cleared instead.
        if (layoutId != R.layout.main_docked) {
            searchController = new SearchController(this, LocalBroadcastManager.getInstance(this),
                    "com.garmerex.android.squeezectrl.MainActivity_CALLBACK");
            contentController = createContentController(this, localBroadcaster,
                    fragmentManager, searchController, prefs, privatePrefs,
                    savedInstanceState);
            searchController.navigator = contentController;
        } else {
            LayoutHelper.clearFragments(fragmentManager, true, true);
        }

        // Made after the content controller because it takes it, which is null in the dock layout.
        backgroundController = new BackgroundHelper(this, prefs,
                contentController, savedInstanceState);

        // Errors queued by the previous instance are taken over and removed from storage, so they
        // are shown only once.
        pendingErrors = privatePrefs.getStringSet("errorDialogList", pendingErrors);
        privatePrefs.edit().remove("errorDialogList").apply();

        if (!SqueezeCtrl.noConnectButton)
            connectButton = findViewById(R.id.main_connect_button);

        // The launch intent goes through the same path as later intents.
        onNewIntent(getIntent());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (contentController != null) {
            // Subclass items are added only when the controller created a menu; the dock layout
            // has no controller and gets an empty menu.
            if (contentController.createOptionsMenu(menu))
                addMenuItems(menu);
        }
        return true;
    }
    
    /*
     * Can be overridden to add menu items in a subclass.
     */
    protected void addMenuItems(Menu menu) { };
    
    @Override
    public void onDestroy() {
        // ACTIVITY_EXIT is sent only when the activity really ends, not for a configuration change
        // or a recreate.
        if (!SqueezeCtrl.configChanged && !recreating) {
            localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ACTIVITY_EXIT").
                    addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
        }

        localBroadcaster.unregisterReceiver(errorReceiver);
        localBroadcaster.unregisterReceiver(stateReceiver);
        localBroadcaster.unregisterReceiver(playerSelectReceiver);

        // The bitmap of the shown background is recycled here, so nothing may draw it after this.
        BitmapDrawable draw = (BitmapDrawable) backgroundController.background.getDrawable();

        if (draw != null) {
            Bitmap b = draw.getBitmap();
            if (b != null)
                b.recycle();
        }

        if (contentController != null)
            contentController.destroy();

        // Puts back the tablet mode that onCreate switched off for a screen too small for it.
        if (wasTabletMode)
            privatePrefs.edit().putBoolean("tabletMode", true).
                    apply();

        // Only unshown errors are persisted; with an empty set the key stays removed.
        if (!pendingErrors.isEmpty())
            privatePrefs.edit().putStringSet("errorDialogList", pendingErrors).
                    apply();

        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup menu clicks share the options menu handling.
        return onOptionsItemSelected(item);
    }
    
    @Override
    public void onNewIntent(Intent launchIntent) {
        super.onNewIntent(launchIntent);
        // Only the latest intent's player id is kept; an intent without one clears any earlier id.
        pendingPlayerId = null;
        if (launchIntent == null)
            return;
        String action = launchIntent.getAction();
        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action) ||
                Intent.ACTION_SEARCH.equals(action)) {
            if (searchController != null)
                searchController.updateQuery(launchIntent.getStringExtra("query"));
            // The menu's preparation opens the search box for the query, also while paused.
            invalidateOptionsMenu();
        } else if ("android.media.action.MEDIA_PLAY_FROM_SEARCH".equals(action)) {
            String focus = launchIntent.getStringExtra("android.intent.extra.focus");
            /*
             * A voice search without a query searches for anything.
             */
            if (TextUtils.isEmpty(launchIntent.getStringExtra("query"))) {
                sendSearch(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    "vnd.android.cursor.item/genre".equals(focus)) {
                String searchQuery = launchIntent.getStringExtra("android.intent.extra.genre");
                sendSearch(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_GENRE", searchQuery));
                return;
            } else if ("vnd.android.cursor.item/artist".equals(focus)) {
                String searchQuery = launchIntent.getStringExtra("android.intent.extra.artist");
                sendSearch(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ARTIST", searchQuery));
                return;
            } else if ("vnd.android.cursor.item/album".equals(focus)) {
                String searchQuery = launchIntent.getStringExtra("android.intent.extra.album");
                sendSearch(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ALBUM", searchQuery));
                return;
            } else {
                String genreTitle = null;
                String playlistTitle = null;
                // The genre and playlist extras are read only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    genreTitle = launchIntent.getStringExtra("android.intent.extra.genre");
                    playlistTitle = launchIntent.getStringExtra("android.intent.extra.playlist");
                }
                String artistTitle = launchIntent.getStringExtra("android.intent.extra.artist");
                String albumTitle = launchIntent.getStringExtra("android.intent.extra.album");
                String searchTitle = launchIntent.getStringExtra("android.intent.extra.title");


                Intent searchIntent = new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEARCH").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");

                // A playlist title overrides every other field; otherwise each non-empty field is
                // added, and with none the query is searched as a title.
                if (playlistTitle != null && !playlistTitle.isEmpty()) {
                    searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_PLAYLIST", playlistTitle);
                } else {
                    if (genreTitle != null && !genreTitle.isEmpty()) {
                        searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_GENRE", genreTitle);
                    }
                    if (artistTitle != null && !artistTitle.isEmpty()) {
                        searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ARTIST", artistTitle);
                    }
                    if (albumTitle != null && !albumTitle.isEmpty()) {
                        searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_ALBUM", albumTitle);
                    }
                    if (searchTitle != null && !searchTitle.isEmpty()) {
                        searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_TITLE", searchTitle);
                    } else if (TextUtils.isEmpty(genreTitle) && TextUtils.isEmpty(artistTitle) && TextUtils.isEmpty(albumTitle)) {
                        searchIntent.putExtra("com.garmerex.android.squeezectrl.INTERNAL_SEARCH_EXTRA_TITLE", launchIntent.getStringExtra("query"));
                    }
                }

                sendSearch(searchIntent);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = launchIntent.getData();
            // The sboxplayer query parameter names the player to select in onStart.
            if (uri != null) {
                pendingPlayerId = uri.getQueryParameter("sboxplayer");
            }
        }
    }

    /**
     * A voice search goes to the server manager when it has a player; before that (a cold start)
     * it waits for HAVE_PLAYER, as a linked player does.
     */
    private void sendSearch(Intent search) {
        if (ServerManager.havePlayer) {
            localBroadcaster.sendBroadcast(search);
            return;
        }
        pendingSearch = search;
        IntentFilter playerFilter = new IntentFilter("com.garmerex.android.squeezectrl.HAVE_PLAYER");
        playerFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        localBroadcaster.registerReceiver(playerSelectReceiver, playerFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                contentController.popToHome();
                return true;
            }
            case R.id.connect: {
                handleConnectClick(item.getTitle().toString());
                return true;
            }
            case R.id.edit_home: {
                contentController.scheduleSpinner(false);
                launchingSubActivity = true;
                startActivity(new Intent(this, EditHomeActivity.class));
                return true;
            }
            case R.id.default_bg: {
                backgroundController.applyBackground(null, false, false);
                Resources res = getResources();
                BackgroundSelector selectorDialog =
                        BackgroundSelector.newInstance(
                                getString(R.string.select_background),
                                "default",
                                prefs.getInt("defaultBg", res.getInteger(R.integer.defaultBg)),
                                prefs.getInt("defaultDarkenBg", res.getInteger(R.integer.defaultBgDarkness)));
                selectorDialog.show(fragmentManager, "bg_selector");
                return true;
            }
            case R.id.launch_player: {
                try {
                    // With the player app installed, a LAUNCH broadcast goes out, carrying the
                    // server host if launchSBPWithAddress is on. Without it, a dialog is shown.
                    if (SignatureUtils.getPackageInfo(getPackageManager(),
                            "com.garmerex.android.sbplayer", PackageManager.GET_META_DATA) != null) {
                        Intent i = PlaybackController.newPlayerIntent("com.garmerex.android.sbplayer.LAUNCH");
                        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                        if (squeezeCmd != null && prefs.getBoolean("launchSBPWithAddress", false))
                            i.putExtra("address", squeezeCmd.host);
                        Log.i("MainActivity","launch sbplayer");
                        sendBroadcast(i);
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
                (new NoSBPlayerDialog()).show(fragmentManager, "nosbplyr");

                return true;
            }
            case R.id.mode_change: {
                if (canChangeMode()) {
                    // Flips tablet mode and recreates after this click has been handled.
                    boolean tabletMode = privatePrefs.getBoolean("tabletMode", false);
                    privatePrefs.edit().putBoolean("tabletMode", !tabletMode).
                            apply();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            recreate();
                        }
                    });
                }
                return true;
            }
            case R.id.about: {
                AboutDialog.newInstance().show(fragmentManager, "about");
                return true;
            }
            case R.id.help: {
                contentController.scheduleSpinner(false);
                launchingSubActivity = true;
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            }
            case R.id.preferences: {
                contentController.scheduleSpinner(false);
                launchingSubActivity = true;
                startActivityForResult(new Intent(this, Preferences.class),
                        123);
                return true;
            }
            case R.id.orientation: {
                int requestedOrientation = -1;

                // The title shows the current state. Locking stores the present orientation,
                // unlocking stores -1.
                if (item.getTitle().equals(getString(R.string.lock_orientation))) {
                    requestedOrientation = computeRequestedOrientation();
                    item.setTitle(R.string.unlock_orientation);
                } else {
                    item.setTitle(R.string.lock_orientation);
                }

                /*
                 * Keep the orientation while an image is shown, unless
                 * image orientation is locked in settings.
                 */
                if (!(contentController.getListFragment() instanceof ImageViewerFragment) ||
                        prefs.getBoolean("lockImageOrientation", false)) {
                    setRequestedOrientation(requestedOrientation);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("orientation",
                        requestedOrientation);
                editor.apply();
                invalidateOptionsMenu();
                return true;
            }
            case R.id.now_playing: {
                // Now playing needs a bound service, a live connection and a known status.
                if (serviceBound && ServerManager.isConnected() &&
                        (serverManager.currentStatus != null)) {
                    contentController.scheduleSpinner(false);
                    contentController.togglePlaylist(false);
                }
                return true;
            }
            case R.id.player_manager: {
                openPlayerManager();
                return true;
            }
            case R.id.download_manager:
                contentController.scheduleSpinner(false);
                launchingSubActivity = true;
                startActivity(new Intent(this, SongDownload.class));
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPause() {
        // From here until onResume or onStart clears the flag, dialogs are queued and the connect
        // button and menu refreshes are skipped.
        paused = true;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.now_playing);
        if (item != null) {
            item.setIcon(contentController.getViewIcon());
        }
        item = menu.findItem(R.id.orientation);
        if (item != null) {
            item.setTitle(prefs.getInt("orientation",
                    -1) == -1 ?
                    R.string.lock_orientation : R.string.unlock_orientation);
        }

        if ((item = menu.findItem(R.id.connect)) != null) {
            item.setTitle(connectMenuTitle);
        }

        item = menu.findItem(R.id.player_manager);
        if (item != null)
            item.setEnabled(playerConnected &&
                    !prefs.getBoolean("lockPlayerManager", false));

        item = menu.findItem(R.id.edit_home);
        if (item != null)
            item.setEnabled(playerConnected && !prefs.getBoolean("lockEditHomeMenu", false));
        
        item = menu.findItem(R.id.default_bg);
        
        if (item != null)
            item.setEnabled(!prefs.getBoolean("lockChangeDefaultBg", false));

        item = menu.findItem(R.id.download_manager);

        if (item != null)
            item.setEnabled(!prefs.getBoolean("lockDownloadManager", false));

        // launch_player is shown from API 16 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            item = menu.findItem(R.id.launch_player);
            if (item != null) {
                item.setVisible(true).setEnabled(true);
            }
        }

        item = menu.findItem(R.id.mode_change);
        if (item != null) {
            // Mode change is hidden when this screen can't host the tablet layout, and disabled by
            // lockChangeMode.
            item.setVisible(!tabletLayout && canChangeMode());
            item.setEnabled(!prefs.getBoolean("lockChangeMode", false));
        }

        updateMenuItems(menu);
        /*
         * Re-apply a pending search query.
         */
        if (searchController != null && !searchController.pendingQuery.isEmpty()) {
            // When the search item is collapsed, it is expanded first; expanding clears the box,
            // so the query is set after it.
            MenuItem searchItem = searchController.searchMenuItem;
            if (searchItem != null && !searchItem.isActionViewExpanded())
                searchItem.expandActionView();
            searchController.updateQuery(searchController.pendingQuery);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionList,
                                           int[] requestResults) {
        switch (requestCode) {
            case 134:
                // Connects only if both storage permissions came back granted, in the order they
                // were requested.
                if (requestResults.length > 1 &&
                        requestResults[0] == PackageManager.PERMISSION_GRANTED &&
                        requestResults[1] == PackageManager.PERMISSION_GRANTED) {
                    serverManager.connect(null, null);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fragment transactions committed after the state is saved throw IllegalStateException.
        // From here the activity therefore counts as paused, and dialogs go to the queues instead.
        paused = true;
        super.onSaveInstanceState(outState);

        // Background values are saved only when set; -1 and null mean unset.
        if (backgroundController.bgChoice != -1)
            outState.putInt("bgChoice", backgroundController.bgChoice);
        if (backgroundController.bgPath != null)
            outState.putString("bgPath", backgroundController.bgPath);
        if (backgroundController.bgDarken != -1)
            outState.putInt("bgDarken", backgroundController.bgDarken);

        outState.putBoolean("isControlsVisible", controlsVisible);
        // orientationChange records a configuration change, so the next onCreate and onStart skip
        // the jump to now playing.
        outState.putBoolean("subActivityLaunched", launchingSubActivity);
        outState.putBoolean("orientationChange", SqueezeCtrl.configChanged);

        if (contentController != null)
            contentController.saveState(outState);

        if (forceNoDock) {
            outState.putBoolean("forceNoDock", true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared right after super.onStart, so the fragment transactions from the queued actions
        // below are allowed.
        paused = false;
        backgroundController.released = false;
        if (contentController != null)
            contentController.resumeLayout(controlsVisible);
        // From API 26 the service is started through startForegroundService. Both paths pass the
        // same SETTING extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent("com.garmerex.android.squeezectrl.SETTING", null, this,
                    ServerManager.class).putExtra("SETTING_EXT_ACTIVITY", false)
                    .putExtra("SETTING_TABLET_MODE", privatePrefs.getBoolean("tabletMode", false)));
        } else {
            startService(new Intent("com.garmerex.android.squeezectrl.SETTING", null, this,
                    ServerManager.class).putExtra("SETTING_EXT_ACTIVITY", false)
                    .putExtra("SETTING_TABLET_MODE", privatePrefs.getBoolean("tabletMode", false)));
        }
        // nowPlayingOnStart is set only for a start that isn't a rotation or a return from a
        // sub-activity. The docked instance neither binds the service nor, after the return below,
        // registers the nav and action receivers.
        if (!docked) {
            nowPlayingOnStart = !orientationChanging && !launchingSubActivity
                    && prefs.getBoolean("nowPlayingOnStart", false);
            if (!serviceBound)
                bindService(new Intent(this, ServerManager.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }
        orientationChanging = false;
        SqueezeCtrl.configChanged = false;
        if (docked)
            return;

        backgroundController.register();
        localBroadcaster.registerReceiver(navReceiver, serviceFilter);
        localBroadcaster.registerReceiver(actionReceiver, mainFilter);
        if (contentController != null)
            contentController.onResume();
        invalidateOptionsMenu();

        /* Animations switched off in the system settings. */
        boolean animatorsDisabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                ? Settings.System.getFloat(getContentResolver(), "animator_duration_scale", 1.0F) == 0.0F
                : Settings.Global.getFloat(getContentResolver(), "animator_duration_scale", 1.0F) == 0.0F);
        // A scale of 0.0 means animations are off; API 16 reads it from Settings.System and later
        // levels from Settings.Global, both defaulting to 1.0. The return skips InitTask, the
        // queued actions and the queued errors, so no session is restored until the next start.
        if (animatorsDisabled) {
            backgroundController.applyBackground(null, false, false);
            AnimatorDisabledDialog.showDialog(fragmentManager);
            return;
        }

        initTask = new InitTask();
        initTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        /* Run the actions queued while the activity was stopped. */
        while (!pendingActions.isEmpty()) {
            Runnable runnable = pendingActions.poll();
            if (runnable != null)
                runnable.run();
        }

        // A broken-connection message stored while the dialog couldn't be shown is shown once,
        // then removed.
        String brokenMsg = privatePrefs.getString("connectionBrokenMsg", null);
        if (brokenMsg != null)
            ConnectionBrokenDialog.newInstance(brokenMsg).show(fragmentManager, "connection_broken");
        privatePrefs.edit().remove("connectionBrokenMsg").apply();
        showQueuedErrors();

        // While the dock layout is held off, it comes back after dockViewExitTimeout without user
        // input. onUserInteraction restarts this timer and onStop cancels it.
        if (forceNoDock) {
            uiHandler.postDelayed(dockExitRunnable,
                    prefs.getInt("dockViewExitTimeout",
                            getResources().getInteger(R.integer.defaultDockViewExitTimeout)));
        }

        // A player id from a VIEW intent is selected now if the server already has a player.
        // Otherwise playerSelectReceiver waits for HAVE_PLAYER.
        if (pendingPlayerId != null && !pendingPlayerId.isEmpty()) {
            if (ServerManager.havePlayer) {
                localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_PLAYER_SELECT").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("playerId", pendingPlayerId));
                pendingPlayerId = null;
                return;
            }
            IntentFilter playerFilter = new IntentFilter("com.garmerex.android.squeezectrl.HAVE_PLAYER");
            playerFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
            localBroadcaster.registerReceiver(playerSelectReceiver, playerFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        uiHandler.removeCallbacks(dockExitRunnable);
        // Stops the server's pause timer that onUserInteraction keeps restarting.
        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_STOP_PAUSE_TIMER").
                addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
        backgroundController.unregister();
        // Cancelling interrupts the wait in InitTask, so restoreSession doesn't run for a stopped
        // activity.
        if (initTask != null)
            initTask.cancel(true);
        localBroadcaster.unregisterReceiver(navReceiver);
        localBroadcaster.unregisterReceiver(actionReceiver);
        if (contentController != null)
            contentController.onPause();
        // Only a real leave, not a rotation or sub-activity, resets autoConnect and cancels image
        // loads. With exitDisconnectIfPowerOff it also disconnects when there is no current player
        // or it is powered off.
        if (!SqueezeCtrl.configChanged && !launchingSubActivity) {
            SqueezeCtrl.autoConnect = prefs.getBoolean("autoConnect", true);
            SqueezeCtrl.imageLoader.stop();
            if (serverManager != null && prefs.getBoolean("exitDisconnectIfPowerOff", false)) {
                ServerManager.PlayerEntry player = serverManager.getCurrentPlayer();
                if (player == null || !player.powered)
                    serverManager.disconnect();
            }
        }
        if (searchController != null)
            searchController.serverManager = null;
        // Unbinding can throw when this instance never bound, as in the dock layout; serviceBound
        // is cleared either way.
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        serviceBound = false;
    }

    /**
     * Every touch or key restarts the dock exit timer and the server's pause timer.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (forceNoDock) {
            uiHandler.removeCallbacks(dockExitRunnable);
            uiHandler.postDelayed(dockExitRunnable,
                    prefs.getInt("dockViewExitTimeout",
                            getResources().getInteger(R.integer.defaultDockViewExitTimeout)));
        }
        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_RESTART_PAUSE_TIMER").
                addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
    }

    /**
     * True for the 180 and 270 degree rotations, where the reversed orientation must be requested
     * to keep the screen as it is.
     */
    private boolean isReversedRotation() {
        WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null)
            return false;
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270);
    }

    /**
     * Returns the value that locks the screen as it is now; portrait turned 180 degrees, for
     * example, gives 9, the reversed portrait value. A square or undefined configuration stays
     * unspecified (-1).
     */
    private int computeRequestedOrientation() {
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        int currentOrientation = this.getResources().getConfiguration().orientation;

        switch (currentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (isReversedRotation())
                    requestedOrientation = 9;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (isReversedRotation())
                    requestedOrientation = 8;
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
        }
        return requestedOrientation;
    }

    private void openPlayerManager() {
        contentController.scheduleSpinner(false);
        launchingSubActivity = true;
        startActivity(new Intent(this, PlayerManager.class));
    }

    /*
     * Requests the storage permissions if needed, otherwise starts the
     * connection.
     */
    private void checkPermissionsAndConnect() {
        // Runtime permissions exist from API 23. Without a rationale to show, the permissions are
        // requested directly; otherwise a snackbar asks first, and both of its callbacks request
        // them. In both cases the connect happens in onRequestPermissionsResult, and nothing
        // happens when the snackbar container is absent.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!SqueezeUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    !SqueezeUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                            134);
                    return;
                } else {
                    /*
                     * The message may take up to three lines.
                     */
                    View container = findViewById(R.id.snackbarPosition);
                    if (container != null) {
                        Snackbar snack = Snackbar.make(container, R.string.permission_rationale, Snackbar.LENGTH_LONG).addCallback(new Snackbar.Callback() {
                            @Override
                            public void onShown(Snackbar sb) {
                                ActivityCompat.requestPermissions(MainActivityBase.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                        },
                                        134);
                            }

                            @Override
                            public void onDismissed(Snackbar sb, int event) {
                                onShown(sb);
                            }
                        });
                        ((TextView) snack.getView().findViewById(
                                R.id.snackbar_text)).setMaxLines(3);
                        snack.show();
                    }
                    return;
                }
            }
        }
        serverManager.connect(null, null);
    }

    /**
     * Uses the current width in dp, which changes with rotation. For example, 1200 px at density
     * 2.0 is 600 dp and passes, while 1199 px is 599.5 dp and fails. It also needs tabletCapable
     * and a tablet_main layout for this configuration.
     */
    private boolean isTabletScreen() {
        DisplayMetrics metrics =
                getResources().getDisplayMetrics();

        /*
         * A tablet layout needs a screen at least 600dp wide.
         */
        float swDp = metrics.widthPixels / metrics.density;
        if (!SqueezeCtrl.tabletCapable || (swDp < 600)) {
            return false;
        }
        try {
            getResources().getLayout(R.layout.tablet_main);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets the UI for a lost session. It stops image loads, cancels the active list callback and
     * clears the background; with a content controller it also returns home and collapses search.
     */
    private void disconnectSession() {
        if (contentController != null)
            contentController.scheduleSpinner(false);
        SqueezeCtrl.imageLoader.stop();
        nowPlayingOnStart = false;
        synchronized (this) {
            if (ContentListFragment.activeCallback != null) {
                ContentListFragment.activeCallback.cancel();
            }
        }
        backgroundController.applyBackground(null, false, true);
        if (contentController != null) {
            contentController.resetLayout();
            searchController.collapseSearch();
        }
        controlsVisible = true;
    }

    private void showQueuedErrors() {
        // Each entry is split back into the fields written by showErrorOrQueue. For "Lost
        // link///error///true" the dialog gets text "Lost link", tag "error" and force true, with
        // both relay buttons off. Entries with fewer than two fields are dropped.
        for (String errorString : pendingErrors) {
            String[] tokens = errorString.split("///");
            if (tokens.length < 2)
                continue;
            boolean ignoreState = false;
            boolean allowSend = false;
            boolean allowWebSocketSend = false;
            if (tokens.length > 2) {
                ignoreState = Boolean.parseBoolean(tokens[2]);
            }
            if (tokens.length > 3) {
                allowSend = Boolean.parseBoolean(tokens[3]);
            }
            if (tokens.length > 4) {
                allowWebSocketSend = Boolean.parseBoolean(tokens[4]);
            }
            showErrorOrQueue(tokens[0], tokens[1], ignoreState, allowSend, allowWebSocketSend);
        }
        pendingErrors.clear();
    }

    final void showErrorDialog(String text, String tag, boolean isProblem) {
        showErrorOrQueue(text, tag, isProblem, false, false);
    }

    /**
     * Shows an error dialog under the given tag, or stores it in pendingErrors as
     * "text///tag///force///send///webSocket" for the next onStart. Tags in the hiddenDialogs
     * preference are never shown or queued. Without useForceFlag, a dialog already shown under the
     * same tag wins. Text and tag must not contain "///", because that string separates the stored
     * fields.
     */
    final void showErrorOrQueue(String text, String tag,
                                boolean useForceFlag, boolean addSendRelayButton,
                                boolean addWebSocketRelayButton) {
        Set<String> hiddenDialogs = prefs.getStringSet(
                "hiddenDialogs",
                null
        );
        if (hiddenDialogs != null && hiddenDialogs.contains(tag)) {
            /*
             * This dialog was added to the hidden list.
             */
            return;
        }

        if (!paused) {
            if (fragmentManager.findFragmentByTag(tag) != null && !useForceFlag)
                return;
            try {
                ErrorDialog.newInstance(text, tag, addSendRelayButton, addWebSocketRelayButton).show(fragmentManager, tag);
                // The show runs now, so the dialog can be found by its tag at once. A second error
                // with the same tag right after this one is then skipped unless forced.
                fragmentManager.executePendingTransactions();
                return;
            } catch (IllegalStateException e) {
                /* Queued below */
            }
        }
        /*
         * Queue the error until the activity is started again.
         */
        pendingErrors.add(String.format("%s///%s///%b///%b///%b", text, tag, useForceFlag,
                addSendRelayButton, addWebSocketRelayButton));
    }

    /**
     * Changes while paused are dropped, not queued.
     */
    final void setConnectButtonVisible(boolean visible) {
        if (connectButton == null || paused)
            return;
        try {
            if (visible)
                connectButton.setVisibility(View.VISIBLE);
            else
                connectButton.setVisibility(View.GONE);
        } catch (IllegalStateException e) {
        }
    }

    final void showVolumeOverlay() {
        contentController.showVolumeBox();
    }

    /**
     * Skipped while paused, since onStart invalidates the menu anyway.
     */
    final void refreshOptionsMenu() {
        try {
            if (!paused)
                invalidateOptionsMenu();
        } catch (IllegalStateException e) {
        }
    }
    
    /**
     * Ignored until the service is bound. Only the exact connect label connects; any other label
     * disconnects.
     */
    private void handleConnectClick(String menuText) {
        if (serviceBound) {
            if (menuText.equals(getString(R.string.menu_connect))) {
                checkPermissionsAndConnect();
            } else {
                serverManager.disconnect();
            }
        }
    }

    /**
     * Called in onCreate before the tablet check, the theme and the content view.
     */
    protected abstract void initLayout();

    /**
     * Builds all the filters, but registers only the error and state receivers. The other two
     * filters are used in onStart.
     */
    protected void registerReceivers() {
        mainFilter = new IntentFilter();
        mainFilter.addAction("com.garmerex.android.squeezectrl.CONNECTION_BROKEN_DISMISS");
        mainFilter.addAction("com.garmerex.android.squeezectrl.RESTART_APP");
        mainFilter.addAction("com.garmerex.android.squeezectrl.EXIT_APP");
        mainFilter.addAction("com.garmerex.android.squeezectrl.CANCEL_DIALOG");
        mainFilter.addAction("com.garmerex.android.squeezectrl.INIT_APP");
        mainFilter.addAction("ErrorDialog.CLOSE");

        serviceFilter = new IntentFilter();
        serviceFilter.addCategory("com.garmerex.android.squeezectrl.MainActivity_CALLBACK");
        serviceFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        serviceFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.MYSB_REG");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.LOGIN_REQ");

        serviceFilter.addAction("com.garmerex.android.squeezectrl.HEADER_MENU_CLOSE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.ENABLE_HEADER_MENU");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.TITLE_CHANGE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.NODE_CHANGE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PUSH_MENU");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PUSH_CONTENT");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PUSH_SUBMENU");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PUSH_IMAGEVIEWER");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.JUMP_NOWPLAYING");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.JUMP_BACK");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.JUMP_HOME");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.SWITCH_SOURCE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.TOGGLE_CONTROLS");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.LOCAL_SEARCH_RETURN");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.RADIO_SEARCH_RETURN");

        serviceFilter.addAction("com.garmerex.android.squeezectrl.SHOW_SPINNER");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.SHOW_LEFT_PANEL");

        serviceFilter.addAction("com.garmerex.android.squeezectrl.SWITCH_VIEW");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_NAME_LONG_PRESS");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_NAME_TAP");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.LAUNCH_PLAYER_MANAGER");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.RETRY");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.SELECT_SERVER");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.DOCK_MODE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.WAKE_MODE");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.VIEW_SWITCHED");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.INTERNAL_SHOW_VOLUME");
        serviceFilter.addAction("com.garmerex.android.squeezectrl.REQUEST_CAST_ROUTE_STATUS");

        IntentFilter errorRcvFilter = new IntentFilter();
        errorRcvFilter.addCategory("com.garmerex.android.squeezectrl.MainActivity_CALLBACK");
        errorRcvFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER");
        errorRcvFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        errorRcvFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.SERVER_ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.NO_NETWORK");
        // NO_PLAYER is also in stateRcvFilter, so one broadcast both shows this dialog and resets
        // the session in stateReceiver.
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.NO_SERVER");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.DISCOVERY_ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.CONNECT_ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.CONNECTION_FAILED");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.SERVER_SWITCH_ERROR");
        errorRcvFilter.addAction("com.garmerex.android.squeezectrl.ERROR_MSG");

        IntentFilter stateRcvFilter = new IntentFilter();
        stateRcvFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        stateRcvFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.RCVD_MENU");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.EMPTY_SOURCE_LIST");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.SERVER_CONNECTING");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.SERVER_CONNECTED");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.CONNECTION_BROKEN");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_CHANGING");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_CHANGED");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_POWER_CHANGED");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.EXIT");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.LAUNCH_EXT_ACTIVITY");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.ORIENTATION_CHANGE");
        stateRcvFilter.addAction("com.garmerex.android.squeezectrl.IMAGE_ORIENTATION_LOCK_CHANGE");


        // The error and state receivers stay registered from onCreate to onDestroy, so they also
        // fire while the activity is stopped. Their handlers check paused and queue or store what
        // they can't show. The nav and action receivers, built from mainFilter and serviceFilter,
        // are only registered between onStart and onStop.
        localBroadcaster.registerReceiver(errorReceiver, errorRcvFilter);
        localBroadcaster.registerReceiver(stateReceiver, stateRcvFilter);
    }

    /**
     * Runs once the service is bound. Welcome, new features and tablet setup come first, and only
     * the last branch connects. The server wake flags are applied after every branch.
     */
    protected final synchronized void restoreSession() {
        if (SqueezeCtrl.showWelcome) {
            backgroundController.applyBackground(null, false, false);
            if (fragmentManager.findFragmentByTag("welcome") == null) {
                WelcomeDialog promptDialog = new WelcomeDialog();
                promptDialog.show(fragmentManager, "welcome");
            }
        } else if (SqueezeCtrl.showNewFeatures) {
            backgroundController.applyBackground(null, false, false);
            if (fragmentManager.findFragmentByTag("new_features") == null) {
                NewFeaturesDialog promptDialog = NewFeaturesDialog.newInstance();
                promptDialog.show(fragmentManager, "new_features");
            }
        } else if (SqueezeCtrl.tabletCapable && privatePrefs.getInt("tabletModePurchasedState", -1) == -1) {
            backgroundController.applyBackground(null, false, false);
            onTabletSetup();
        } else {
            // autoConnectPending comes from the Preferences result. It and SqueezeCtrl.autoConnect
            // are cleared below, so auto connect happens once.
            boolean autoConnect = autoConnectPending;
            String fgPlayer = null;

            // Already connected, for example after a rotation: only the UI state is rebuilt, and
            // the server is asked to resend the player status.
            if (this.serverManager != null && ServerManager.isConnected()) {
                connectMenuTitle = R.string.menu_disconnect;
                ServerManager.PlayerEntry player = this.serverManager.getCurrentPlayer();
                if (player != null) {
                    fgPlayer = player.id;
                    if (privatePrefs.getBoolean("tabletMode", false) &&
                            player.info != null &&
                            player.info.mode == 1 &&
                            LayoutHelper.getCurrentViewType() == 2) {
                        // As in PLAYER_CHANGED, view type 0 is saved instead of switched to.
                        LayoutHelper.saveTabletViewType(this, prefs, 0);
                    }
                    SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                    if (nowPlayingOnStart && squeezeCmd != null
                            && squeezeCmd.isPlaying())
                        uiHandler.post(nowPlayingDockRunnable);
                }
                nowPlayingOnStart = false;
                playerConnected = (fgPlayer != null);
                this.backgroundController.applyBackground(fgPlayer, true, false);
                privatePrefs.edit().remove("connectionBrokenMsg").apply();
                dismissDialog("connection_broken");
                refreshOptionsMenu();

                localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SEND_STATUS").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                        putExtra("type",
                                "com.garmerex.android.squeezectrl.PLAYER_STATUS"));
            } else {
                this.backgroundController.applyBackground(null, true, false);
                // Auto connect also needs a bound server manager; otherwise the pending jump to
                // now playing is dropped.
                if (this.serverManager != null && SqueezeCtrl.autoConnect) {
                    autoConnect = true;
                } else {
                    nowPlayingOnStart = false;
                }
            }
            // Posted so the battery optimisation request runs after session restore has returned;
            // bgConnected is on by default.
            if (prefs.getBoolean("bgConnected", true)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SqueezeUtils.requestIgnoreBatteryOptimization(MainActivityBase.this);
                    }
                });
            }
            // Without auto connect, the connect button is shown only while the menu still offers
            // connect.
            if (autoConnect) {
                checkPermissionsAndConnect();
            } else if (connectMenuTitle == R.string.menu_connect) {
                setConnectButtonVisible(true);
            }
            autoConnectPending = false;
            SqueezeCtrl.autoConnect = false;
            launchingSubActivity = false;

            // Screens that can host the tablet layout apply a pending view type and run the
            // subclass tablet setup.
            if (!tabletLayout && (SqueezeCtrl.tabletCapable ||
                    privatePrefs.getBoolean("tabletMode", false))) {
                if (contentController != null) {
                    int pendingViewType = contentController.getPendingViewType();
                    if (pendingViewType >= 0) {
                        contentController.switchViewType(pendingViewType);
                    }
                }
                onTabletSetup();
            }
        }
        SqueezeUtils.applyServerWakeFlags(this, this.serverManager,
                prefs, prefs.getInt("stayAwake", 0));
    }

    /**
     * In tablet mode the selector opens even with an empty player list; on a phone it needs at
     * least one player.
     */
    public final void openPlayerSelector() {
        if (serverManager == null) {
            return;
        }
        List<Map<String, String>> pl = ServerManager.getPlayerList();
        if (!privatePrefs.getBoolean("tabletMode", false) && pl.size() == 0)
            return;
        contentController.toggleScrim();
    }

    /**
     * Needs at least one player in every mode.
     */
    public final void openPlayerSelectorAlt() {
        if (serverManager == null) {
            return;
        }
        if (ServerManager.getPlayerList().size() == 0)
            return;
        contentController.showPlayerSelector();
    }

    /**
     * recreating keeps onDestroy from sending ACTIVITY_EXIT. While paused, the call is posted to
     * the UI thread and dropped if the activity is finishing by then.
     */
    @Override
    public void recreate() {
        this.recreating = true;
        if (paused) {
            /*
             * Recreate later on the UI thread, unless the activity is finishing.
             */
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        MainActivityBase.super.recreate();
                    }
                }
            });
        } else {
            Log.d("MainActivity", "recreate");
            super.recreate();
        }
    }

    public void closeHelpOverlay(View target) {
        // The parent's tag is stored as a true boolean preference, and help_overlay2 is hidden
        // along with it.
        View parent = (ViewGroup) target.getParent();
        if (parent != null) {
            parent.setVisibility(View.GONE);
            String tag = (String) parent.getTag();
            prefs.edit().putBoolean(tag, true).apply();
            /*
             * Now hide the other overlay as well
             */
            View overlay = findViewById(R.id.help_overlay2);
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        }
    }

    public void connectButtonClick(View target) {
        Button view = (Button) target;
        String text = view.getText().toString();
        handleConnectClick(text);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Below API 21 with useVolumeButtons, the volume keys drive the player: up acts on
        // release, down on press. Both key events are consumed, so the system volume is left
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && prefs != null
                && prefs.getBoolean("useVolumeButtons", false)) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    if (action == KeyEvent.ACTION_UP) {
                        if (contentController != null)
                            contentController.showVolumeBox();
                        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUP").
                                addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    }
                    return true;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (contentController != null)
                            contentController.showVolumeBox();
                        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLDN").
                                addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onSupportActionModeStarted(ActionMode mode) {
        // actionMode is non-null only while an action mode is open; onBackPressed checks it.
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    @Override
    public final void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }
    
    public void footerCmd(View v) {
        switch (v.getId()) {
            case R.id.footer_volup: {
                localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUP").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                break;
            }
            case R.id.footer_play: {
                localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_PLAY").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                break;
            }
            case R.id.footer_voldn: {
                localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLDN").
                        addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                break;
            }
            case R.id.footer_rew: {
                // A seek time above 0 seeks by that amount; 0 or less uses the plain rewind or
                // forward command.
                int rewTime = prefs.getInt("seekRewTime", 0);
                if (rewTime > 0) {
                    localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEEK_REW").
                            addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                            putExtra("time", rewTime));
                } else {
                    localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_REW").
                            addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                }

                break;
            }
            case R.id.footer_fwd: {
                int fwdTime = prefs.getInt("seekFwdTime", 0);
                if (fwdTime > 0) {
                    localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_SEEK_FWD").
                            addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").
                            putExtra("time", fwdTime));
                } else {
                    localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_FWD").
                            addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                }
                break;
            }
            case R.id.search_button: {
                /* Opens the search box if it is closed, otherwise closes it. */
                if (searchController.slideAnimator.getAnimatedFraction() == 0.0F)
                    searchController.slideAnimator.start();
                else
                    searchController.collapseSearch();
                break;
            }
        }

        // The options button is handled in its own switch after the footer buttons; a missing
        // popup is ignored.
        switch (v.getId()) {
            case R.id.server_options_button:
                if (contentController.serverOptionsPopup == null)
                    break;
                if (!contentController.serverOptionsPopup.isVisible())
                    contentController.serverOptionsPopup.show();
                else
                    contentController.serverOptionsPopup.hide();
                break;
        }
    }

    public void goHome(View v) {
        contentController.scheduleSpinner(false);
        // The active content callback is cancelled and cleared under this activity's monitor, the
        // same one disconnectSession uses.
        synchronized (this) {
            if (ContentListFragment.activeCallback != null) {
                ContentListFragment.activeCallback.cancel();
            }
            ContentListFragment.activeCallback = null;
        }
        uiHandler.post(homeRunnable);
    }

    public void setPlayerBg(View v) {
        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
        if (squeezeCmd == null || !squeezeCmd.connected)
            return;
        contentController.showBackgroundSelector(squeezeCmd.playerId);
    }

    public void showProgress(View v) {
        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
        if (squeezeCmd == null)
            return;
        PlayerStatus status = squeezeCmd.getPlayerState();
        // No status or a negative duration counts as live media, which gets no position popup.
        boolean isLiveMedia = (status == null || status.duration < 0);
        if (isLiveMedia)
            return;
        contentController.updatePositionPopup(true);
    }

    public void searchItemClick(View v) {
        // Searches need a bound server manager and a live connection.
        if (searchController.serverManager == null ||
                !ServerManager.isConnected()) {
            return;
        }
        ServerManager.ServerVersion version = ServerManager.getServerVersion();
        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
        int id = v.getId();
        switch (id) {
            case R.id.artist_item: {
                TextView resultName = v.findViewById(R.id.artist_result);
                String query = resultName.getText().toString();
                searchController.performSearch(query, version.number, squeezeCmd,
                        "artists", "album", null, "Artists", "artists");
                break;
            }
            case R.id.album_item: {
                TextView resultName = v.findViewById(R.id.album_result);
                String query = resultName.getText().toString();
                searchController.performSearch(query, version.number, squeezeCmd,
                        "albums", "track", null, "Albums", "albums");
                break;
            }
            case R.id.song_item: {
                TextView resultName = v.findViewById(R.id.song_result);
                String query = resultName.getText().toString();
                searchController.performSearch(query, version.number, squeezeCmd,
                        "tracks", "track", "album", "Songs", "tracks");
                break;
            }
            case R.id.genre_item: {
                TextView resultName = v.findViewById(R.id.genre_result);
                String query = resultName.getText().toString();
                searchController.performSearch(query, version.number, squeezeCmd,
                        "genres", "artists", null, "Genres", "genres");
                break;
            }
            case R.id.radio_item: {
                TextView resultName = v.findViewById(R.id.radio_result);
                String query = resultName.getText().toString();
                searchController.performSearch(query, 0, squeezeCmd,
                        null, "search", null, "Radio", "search", "items");
                break;
            }
            case R.id.more_item:
                searchController.performSearch("1", 0, squeezeCmd, null,
                        "globalsearch", null, "Search", "globalsearch", "items");
                break;
        }
    }

    public void scrimClick(View v) {
        contentController.hideView(v);
    }

    /**
     * Runs on a pool thread so the UI thread never blocks on the bind. It waits on the
     * serviceConnection monitor until onServiceConnected sets serviceBound and calls notifyAll,
     * then restoreSession runs on the UI thread. onStop cancels it; a cancelled task never reaches
     * onPostExecute, and an interrupted wait returns false, so no session is restored.
     */
    final class InitTask extends AsyncTask<Void, Void, Boolean> {
        /* Waits until the server manager service is bound. */
        private Boolean waitForConnection() {
            synchronized (serviceConnection) {
                if (!serviceBound) {
                    try {
                        serviceConnection.wait();
                    } catch (InterruptedException e) {
                        Log.w("MainActivity", "InitTask interrupted");
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return waitForConnection();
        }

        @Override
        protected void onPostExecute(Boolean arg0) {
            if (arg0)
                restoreSession();
        }
    }

    enum ItemType {
        SPINNER,
        CHECKBOX,
        ADD,
        DEFAULT
    }
}
