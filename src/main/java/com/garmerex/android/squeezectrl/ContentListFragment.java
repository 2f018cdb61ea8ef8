/*
 * Shows server item lists as a RecyclerView whose rows fill in lazily. A static openList and
 * ListCallback pair fetches the first 20 rows and hands them to a new instance; only the latest
 * such request is honoured, through activeCallback. Each instance keeps items at the list's full
 * count with null slots, and loadVisible, requestItems and onItems fill the gaps window by window,
 * while generation discards replies from a superseded load. Row taps, header menu clicks and
 * dialog results all pass through handleItemClick and executeAction, and the receiver listens only
 * between onResume and onPause.
 */
package com.garmerex.android.squeezectrl;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.adapter.BaseItemAdapter;
import com.garmerex.android.squeezectrl.adapter.EditItemAdapter;
import com.garmerex.android.squeezectrl.dialog.ConfirmDialog;
import com.garmerex.android.squeezectrl.dialog.InputDialog;
import com.garmerex.android.squeezectrl.dialog.TextInputDialog;
import com.garmerex.android.squeezectrl.server.ServerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import xyz.danoz.recyclerviewfastscroller.FastScrollerTouchListener;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * The content list screen: the items a server command returns (library, favorites, apps,
 * settings, search results). openList sends the command and, with the first rows, pushes a new
 * instance (PUSH_CONTENT); the instance then loads the other rows in windows as they come into
 * view. A row tap runs the row's action, which opens the next list, opens the rows of an item
 * (PUSH_SUBMENU), asks for input or sends a command and moves to its next window.
 */
public final class ContentListFragment extends BaseListFragment {
    /**
     * Rows per window asked for by requestItems; openList asks for only 20 for the first screen.
     */
    private static final int CHUNK_SIZE = 100;
    /**
     * Action of the broadcast that makes this list reload; it carries reloadLevel and reloadStack
     * extras.
     */
    private static final String ACTION_RELOAD = "com.garmerex.android.squeezectrl.RELOAD";

    /**
     * The request of the list being opened; cancelled when the user goes elsewhere meanwhile.
     */
    static volatile ListCallback activeCallback;

    /**
     * Built in onCreateView; FilterTextWatcher watches it, and onPause removes searchRunnable from
     * its queue.
     */
    EditText filterText;
    View filterClearButton;
    /**
     * The filter text the list was last loaded with.
     */
    String searchText;
    /**
     * Takes the typed text as the new search and reloads from row 0 with no stack; loadStack
     * raises generation, so windows still in flight are dropped.
     */
    final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchText = filterText.getText().toString();
            loadStack(null);
        }
    };

    /**
     * One slot per row: a row map once loaded, null while its window has not arrived. After a
     * reply for offset 0 its size equals that reply's count.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    /**
     * Main-looper handler; replies are posted through it so items, loading and the adapter change
     * only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * action is the command this list was opened with, baseItem the item it lists, and baseActions
     * the list-level actions rows fall back to.
     */
    private HashMap<String, Object> action, baseItem, baseActions;
    private CategoryType listType;
    private boolean hasArt, haveAdd, multiLine;
    /**
     * Passed to every window command; -1 when the arguments carry none.
     */
    private int requestedItemId;
    /**
     * Extra parameters appended to each window command, as openList received them.
     */
    private Object[] actionParams;
    /**
     * The key of a row's own parameters, which its subtitle data is matched by.
     */
    private String itemsKey;
    /**
     * A window of rows is being asked for.
     */
    private boolean loading;
    private String displayTitle;
    /**
     * Callback ids of child lists to notify with RELOAD_COMPLETE once the next first window
     * arrives; null when none wait.
     */
    private Stack<String> reloadStack;
    /**
     * Raised on each (re)load, so replies of an earlier load are dropped.
     */
    private int generation = 0;
    private EditItemAdapter adapter;
    private RecyclerView recyclerView;
    private VerticalRecyclerViewFastScroller fastScroller;
    /**
     * Created in onCreate; the receiver is registered with it in onResume and removed in onPause.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Besides reloads and header menu events it admits dialog results and download events, which
     * the receiver tells apart by action suffix.
     */
    private IntentFilter intentFilter;

    /**
     * Dispatches by action; the last branch treats every action not matched above as an input
     * dialog result, so a new action added to the filter needs its own branch first.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            // Read per broadcast, so commands go to the current connection; the branches that use
            // it return early or reply empty when it is null.
            SqueezeCmd cmd = ServerManager.getSqueezeCmd();
            String act = intent.getAction();
            if (ACTION_RELOAD.equals(act)) {
                // reloadLevel defaults to 0 when the extra is missing.
                reload(intent.getIntExtra("reloadLevel", 0), (Stack<String>) intent.getSerializableExtra("reloadStack"));
            } else if (act.endsWith(".REQUEST_HEADER_MENU")) {
                requestHeaderMenu(cmd);
            } else if (act.endsWith(".HEADER_MENU_ITEM_CLICK")) {
                // A header menu row is not in this list, so position is -1; DEFAULT mode without
                // add runs its do or go action, and the header's actions extra serves as
                // baseActions.
                handleItemClick(cmd, ContentListFragment.this, title, -1, (HashMap<String, Object>) intent.getSerializableExtra("item"),
                        (HashMap<String, Object>) intent.getSerializableExtra("actions"), ClickAction.Mode.DEFAULT, false);
            } else if (act.endsWith("SelectionDialog.ITEM_SELECT")) {
                int index = intent.getIntExtra("value", -1);
                ArrayList<HashMap<String, Object>> choices = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("items");
                // The chosen index is bounds-checked: -1 for a missing extra, and anything past
                // the list of choices is ignored.
                if (index >= 0 && choices != null && index < choices.size()) {
                    HashMap<String, Object> item = choices.get(index);
                    Object actions = item.get("actions");
                    HashMap<String, Object> go = actions instanceof Map ? (HashMap<String, Object>) ((Map<String, Object>) actions).get("go") : null;
                    // A choice runs its go action, falling back to do; with neither, executeAction
                    // gets null and sends nothing.
                    if (go == null && actions instanceof Map) {
                        go = (HashMap<String, Object>) ((Map<String, Object>) actions).get("do");
                    }
                    executeAction(ContentListFragment.this, cmd, title, baseActions, listType, go, item,
                            (String) item.get("nextWindow"), null, -1, -1);
                }
            } else if (act.endsWith(".FETCHED_TRACKS")) {
                // a long list of songs to download is asked about first
                Bundle extras = new Bundle();
                extras.putSerializable("tracks", intent.getSerializableExtra("tracks"));
                // The tracks go to the dialog in extras; the POSITIVE_RETURN branch below reads
                // them back under the same tracks key.
                ConfirmDialog.newInstance(R.string.download_confirm_title, getString(R.string.download_confirm_prefix) + " "
                        + ((ArrayList<?>) intent.getSerializableExtra("tracks")).size() + " " + getString(R.string.download_confirm_suffix),
                        title, 2, extras).show(getParentFragmentManager(), "confirm_download");
            } else if (act.endsWith("ConfirmDialogFragment.POSITIVE_RETURN")) {
                com.garmerex.android.squeezectrl.download.DownloadController.queueSongs(
                        (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra("tracks"));
            } else {
                // Slider, text and time input results
                Bundle bundle = intent.getExtras();
                InputDialog.processExtras(bundle);
                HashMap<String, Object> dialogAction = (HashMap<String, Object>) bundle.get("action");
                // A result without an action does nothing; its actionParams become extra command
                // words through executeAction.
                if (dialogAction != null) {
                    HashMap<String, Object> item = (HashMap<String, Object>) bundle.getSerializable("item");
                    ArrayList<Object> params = (ArrayList<Object>) bundle.getSerializable("actionParams");
                    // An item carrying nextWindow moves on once the command succeeds; without one
                    // the reply is ignored.
                    executeAction(ContentListFragment.this, cmd, title, baseActions, listType, dialogAction, item,
                            item != null ? (String) item.get("nextWindow") : null,
                            params != null ? params.toArray() : null, -1, -1);
                }
            }
        }
    };

    /**
     * The response callback of openList, made the activeCallback while the list is fetched.
     */
    static final class ListCallback extends SqueezeCmd.ResponseCallback {
        /**
         * Set from whatever thread calls cancel, hence volatile; onSuccess checks it to drop a
         * reply nobody waits for.
         */
        private volatile boolean cancelled;
        private final FragmentActivity activity;
        private final SqueezeCmd cmd;
        private final String callbackId;
        private final ParentType parentType;
        private final HashMap<String, Object> action, item;
        private final int requestedItemId;
        private final String searchText;
        private final Object[] extras;
        /**
         * The subtitle data of the first rows, asked for before them.
         */
        ContentHelper.ItemSection section;

        /**
         * Keeps everything openList used to build the command, so the pushed list can rebuild its
         * own window commands from the same values.
         */
        ListCallback(FragmentActivity activity, SqueezeCmd cmd, String callbackId, ParentType parentType,
                     HashMap<String, Object> action, HashMap<String, Object> item, int requestedItemId,
                     String searchText, Object[] extras) {
            this.activity = activity;
            this.cmd = cmd;
            this.callbackId = callbackId;
            this.parentType = parentType;
            this.action = action;
            this.item = item;
            this.requestedItemId = requestedItemId;
            this.searchText = searchText;
            this.extras = extras;
        }

        /**
         * Marks this request stale; its reply still arrives, but nothing is pushed.
         */
        final void cancel() {
            cancelled = true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSuccess(Object result, Object data) {
            // Clears the shared slot only if no newer list has replaced this one.
            if (activeCallback == this) {
                activeCallback = null;
            }
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            if (cancelled || !(result instanceof Map)) {
                // the spinner stays on only for a list opened since
                if (activeCallback == null) {
                    manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER").putExtra("visible", false));
                }
                return;
            }
            final Bundle args = new Bundle();
            try {
                // populateBundle fills args from the reply, with the rows under the list key
                // starting at row 0, and returns true for a slider reply.
                if (ContentHelper.populateBundle(args, cmd.getBaseUrl(), (Map<String, Object>) result, action, item, section, 0)) {
                    // a slider: asked for in a dialog, whose result goes to the caller
                    final Object[] loop = (Object[]) ((Map<String, Object>) result).get("item_loop");
                    // The action rides along in extra so the slider dialog's result can be run as
                    // that action by the receiver.
                    final Bundle extra = new Bundle();
                    extra.putSerializable("action", action);
                    // Posted to the main looper so the fragment manager is touched only there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputDialog.showForItems(activity.getSupportFragmentManager(), loop, item, extra, callbackId);
                        }
                    });
                } else {
                    // the context menu of an album, artist or playlist offers its download
                    HashMap<String, Object> download = ContentHelper.typeFromCommand(action) == CategoryType.NONE
                            ? com.garmerex.android.squeezectrl.download.DownloadController.downloadItem(activity, action, item) : null;
                    // Example: with 12 rows the download row is prepared with index 12 and added
                    // as the 13th row.
                    if (download != null) {
                        ArrayList<Object> rows = (ArrayList<Object>) args.getSerializable("list");
                        ContentHelper.prepareSimpleItem(download, cmd.getBaseUrl(), rows.size(), false, false);
                        rows.add(download);
                    }
                    // onCreate reads listType, requestedItemId, searchText and actionParams back
                    // to build the window commands of the new list.
                    args.putString("parentCallbackId", callbackId);
                    args.putSerializable("parentType", parentType);
                    args.putSerializable("listType", ContentHelper.typeFromCommand(action));
                    args.putInt("requestedItemId", requestedItemId);
                    args.putString("searchText", searchText);
                    args.putSerializable("actionParams", extras);
                    manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PUSH_CONTENT")
                            .putExtra("fragmentArgs", args));
                }
            } catch (Exception e) {
                manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                        .putExtra("message", "Error loading list: " + e));
            }
            // Reached on both the list and slider paths, so a live reply always turns the spinner
            // off.
            manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER").putExtra("visible", false));
        }

        @Override
        public boolean onFailure(Object error, Object data) {
            // Only the callback still in the slot clears it, the same rule as in onSuccess.
            if (activeCallback == this) {
                activeCallback = null;
            }
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
            manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER").putExtra("visible", false));
            manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error loading list: " + error));
            return true;
        }
    }

    /**
     * Sends the list command of action (with the itemsParams of item, the search text and the
     * extra parameters) and shows its reply as a new list, whose parent is callbackId.
     */
    public static void openList(FragmentActivity activity, final SqueezeCmd cmd, String callbackId, ParentType parentType,
                                HashMap<String, Object> action, HashMap<String, Object> item, int requestedItemId,
                                String searchText, Object... extras) {
        // Only an action whose cmd is an Object[] can be sent; anything else returns before the
        // spinner shows.
        if (activity == null || cmd == null || action == null || !(action.get("cmd") instanceof Object[])) {
            return;
        }
        // Window 0 of 20 rows; the new instance loads the rest in CHUNK_SIZE steps.
        final ArrayList<Object> command = ContentHelper.buildCommand(cmd.serverId, ContentHelper.typeFromCommand(action),
                action, item, 0, 20, requestedItemId, searchText, extras);
        final ListCallback callback = new ListCallback(activity, cmd, callbackId, parentType, action, item,
                requestedItemId, searchText, extras);
        // The old request is cancelled before the new one takes its place, so only the latest
        // tap's list is pushed; the old reply sees a newer callback pending and leaves the spinner
        // on.
        ListCallback previous = activeCallback;
        if (previous != null) {
            previous.cancel();
        }
        activeCallback = callback;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.garmerex.android.squeezectrl.SHOW_SPINNER").putExtra("visible", true));
        // The list command is sent only after the section data is back, so the first rows are
        // prepared with their subtitles.
        requestSection(cmd, ContentHelper.typeFromCommand(action), command, new ContentHelper.SectionListener() {
            @Override
            public void onResult(ContentHelper.ItemSection section) {
                callback.section = section;
                cmd.sendCommandTo(null, callback, command.toArray());
            }
        });
    }

    /**
     * Asks for the subtitle data (album years, track artists and durations) of the rows that
     * command lists, as the server's album sort orders them; other lists get none.
     */
    private static void requestSection(SqueezeCmd cmd, CategoryType type, ArrayList<Object> command,
                                       ContentHelper.SectionListener listener) {
        ServerStatus status = cmd.getServerStatus();
        // The command goes in as a copy, leaving the caller's list as built; the album sort falls
        // back to album when the server status has none.
        ContentHelper.requestSectionItems(cmd, type, new ArrayList<>(command),
                status != null && status.jivealbumsort != null ? status.jivealbumsort : "album", listener);
    }

    /**
     * Sends cmdArray and shows the images of the reply in the image viewer: the single artwork of
     * a track (bigArtwork) or the pictures of a slideshow.
     */
    public static void showArtwork(final FragmentActivity activity, final SqueezeCmd cmd, final String title,
                                   final boolean bigArtwork, Object[] cmdArray) {
        // Returns without a request when any input is missing.
        if (activity == null || cmd == null || cmdArray == null) {
            return;
        }
        cmd.sendCommandTo(null, new SqueezeCmd.ResponseCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object result, Object data) {
                if (!(result instanceof Map)) {
                    return;
                }
                Map<String, Object> map = (Map<String, Object>) result;
                ArrayList<HashMap<String, String>> images = new ArrayList<>();
                Object[] loop = (Object[]) map.get("loop_loop");
                // A slideshow reply carries loop_loop; with bigArtwork the loop is ignored and
                // only the single cover is used.
                if (loop != null && !bigArtwork) {
                    for (Object entry : loop) {
                        Map<String, Object> picture = (Map<String, Object>) entry;
                        addImage(images, cmd, picture.get("image"), picture.get("caption"));
                    }
                } else if (map.get("artworkId") != null) {
                    // Example: artworkId 42 gives baseUrl + /music/42/cover.jpg, captioned with
                    // the title.
                    addImage(images, cmd, cmd.getBaseUrl() + "/music/" + map.get("artworkId") + "/cover.jpg", title);
                } else {
                    addImage(images, cmd, map.get("artworkUrl"), title);
                }
                // Nothing is pushed when no image resolved to a URL.
                if (!images.isEmpty()) {
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(
                            new Intent("com.garmerex.android.squeezectrl.PUSH_IMAGEVIEWER")
                                    .putExtra("title", title).putExtra("imageList", images));
                }
            }

            @Override
            public boolean onFailure(Object error, Object data) {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(
                        new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                                .putExtra("message", "Error loading artwork: " + error));
                return true;
            }
        }, cmdArray);
    }

    private static void addImage(ArrayList<HashMap<String, String>> images, SqueezeCmd cmd, Object image, Object caption) {
        Object url = SqueezeUtils.getArtworkUrl(cmd.getBaseUrl(), image);
        // Only entries that resolve to a String URL are kept; a missing caption becomes an empty
        // string.
        if (url instanceof String) {
            HashMap<String, String> entry = new HashMap<>();
            entry.put("image", (String) url);
            entry.put("caption", caption != null ? caption.toString() : "");
            images.add(entry);
        }
    }

    /**
     * Whether action lists items: it names a menu, or it is the go or more action of the item
     * or of the list.
     */
    private static boolean opensList(Map<String, Object> action, Map<String, Object> item, Map<String, Object> baseActions) {
        Object params = action.get("params");
        // An explicit menu param decides on its own: any string other than nowhere opens a list.
        if (params instanceof Map) {
            Object menu = ((Map<?, ?>) params).get("menu");
            if (menu instanceof String) {
                return !"nowhere".equals(menu);
            }
        }
        Object actions = item != null ? item.get("actions") : null;
        for (Map<?, ?> map : Arrays.asList(actions instanceof Map ? (Map<?, ?>) actions : null, baseActions)) {
            // An identity comparison: the action must be the very map stored under go or more, not
            // an equal copy.
            if (map != null && (map.get("go") == action || map.get("more") == action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs action for item, from the list fragment whose callback id (dialogs and child lists
     * answer it) is callbackId: a list action without a window to go to opens a list; any other
     * action is sent, with actionParams appended, and on success the next window is shown.
     */
    public static void executeAction(BaseListFragment fragment, SqueezeCmd cmd, String callbackId,
                                     HashMap<String, Object> baseActions, CategoryType type,
                                     HashMap<String, Object> action, HashMap<String, Object> item,
                                     String nextWindow, Object[] actionParams, int requestedItemId, int position) {
        if (cmd == null || action == null || fragment.getActivity() == null) {
            return;
        }
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(fragment.getActivity());
        Object[] words = action.get("cmd") instanceof Object[] ? (Object[]) action.get("cmd") : null;
        // The action's own nextWindow overrides the one passed in.
        if (action.get("nextWindow") instanceof String) {
            nextWindow = (String) action.get("nextWindow");
        }
        // jiveblankcommand sends nothing to the server; it only moves to the next window.
        if (words != null && words.length > 0 && "jiveblankcommand".equals(words[0])) {
            manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW")
                    .putExtra("nextWindow", nextWindow).putExtra("item", item));
            return;
        }
        // A nextWindow naming a navigation node wins over opening a list: the command is sent and
        // the window change follows its success.
        if (!MainActivityBase.NAV_NODES.contains(nextWindow) && opensList(action, item, baseActions)) {
            openList(fragment.getActivity(), cmd, callbackId, ParentType.CONTENT, action, item, requestedItemId,
                    null, actionParams != null ? actionParams : new Object[0]);
            return;
        }
        Object[] command = ContentHelper.buildCommandArray(cmd.serverId, type, action, item, -1, -1, requestedItemId,
                actionParams != null ? actionParams : new Object[0]);
        // A null command means the action could not be built, and nothing is sent.
        if (command == null) {
            return;
        }
        // Copied into a final local for the callback; with a null window the success reply is
        // ignored.
        final String window = nextWindow;
        cmd.sendCommandTo(null, new SqueezeCmd.ResponseCallback() {
            @Override
            public void onSuccess(Object result, Object data) {
                if (window != null) {
                    manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW")
                            .putExtra("nextWindow", window).putExtra("item", item));
                }
            }

            @Override
            public boolean onFailure(Object error, Object data) {
                // A failed command only reports; the next window is not shown.
                manager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                        .putExtra("message", "Error sending command: " + error));
                return true;
            }
        }, command);
    }

    /**
     * A tap on row position of fragment: a spinner sends its chosen command, a checkbox its on or
     * off action, an input row asks for the text, a row with items of its own opens them, and any
     * other row runs its do (or go, or with add its add) action.
     */
    @SuppressWarnings("unchecked")
    public static void handleItemClick(SqueezeCmd cmd, BaseListFragment fragment, String callbackId, int position,
                                       HashMap<String, Object> item, HashMap<String, Object> baseActions,
                                       ClickAction.Mode mode, boolean add) {
        // fragment must be non-null here; a detached fragment returns before anything is sent.
        if (cmd == null || item == null || fragment.getActivity() == null) {
            return;
        }
        // actions may be a marker string such as none, so it is kept only when it is a map.
        Map<String, Object> actions = item.get("actions") instanceof Map ? (Map<String, Object>) item.get("actions") : null;
        String key;
        switch (mode) {
            case SPINNER: {
                // For a spinner, position is the chosen choice index, not a row index; each choice
                // is a command array sent with no callback.
                Object[] choices = (Object[]) item.get("items");
                if (choices != null && position >= 0 && position < choices.length) {
                    cmd.sendCommand(null, (Object[]) choices[position]);
                }
                return;
            }
            case CHECKBOX:
                // RowListener flips the flag before calling here, so a box now checked sends on.
                // Example: checkbox 0 becomes 1 and sends on.
                key = SqueezeUtils.asBoolean(item.get("checkbox"), false) ? "on" : "off";
                break;
            default:
                // rows marked so (text areas, rows without text) do nothing
                if ("none".equals(item.get("actions")) || "none".equals(item.get("action"))) {
                    return;
                }
                if (item.get("downloadParams") instanceof Map) {
                    // A download row bypasses every action and passes callbackId to the download
                    // controller.
                    com.garmerex.android.squeezectrl.download.DownloadController.requestDownload(
                            (Map<String, Object>) item.get("downloadParams"), callbackId);
                    return;
                }
                // Input rows ask for text unless add was tapped; add also skips the submenu below.
                if (!add && item.get("input") instanceof Map) {
                    Object initial = ((Map<String, Object>) item.get("input")).get("initialText");
                    TextInputDialog.newInstance(callbackId, (String) item.get("text_title"), null,
                            initial instanceof String ? (String) initial : "", item, null)
                            .show(fragment.getActivity().getSupportFragmentManager(), "text_input_dialog");
                    return;
                }
                // A row carrying its own item_loop opens as a submenu, unless it has a go action,
                // which then wins.
                if (!add && item.get("item_loop") instanceof Object[] && (actions == null || !actions.containsKey("go"))) {
                    Bundle args = new Bundle();
                    args.putString("title", (String) item.get("text_title"));
                    args.putString("parentCallbackId", callbackId);
                    args.putSerializable("parentType", ParentType.CONTENT);
                    args.putSerializable("baseItem", item);
                    // baseIndex records the tapped row's position in this list.
                    args.putInt("baseIndex", position);
                    args.putBoolean("hasArt", item.containsKey("icon"));
                    // The submenu receives this list's command and category, taken from the
                    // fragment.
                    args.putSerializable("action", fragment.getPlaylistData());
                    args.putSerializable("listType", fragment.getCategoryType());
                    args.putString("iconUrl", cmd.getBaseUrl());
                    LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(
                            new Intent("com.garmerex.android.squeezectrl.PUSH_SUBMENU").putExtra("fragmentArgs", args));
                    return;
                }
                // Example: a plain tap on a row with go and play picks go; a row with do picks do;
                // add picks add and falls back to baseActions when the row lacks one.
                key = add ? "add" : (actions != null && actions.containsKey("do") ? "do" : "go");
                break;
        }
        Object action = actions != null ? actions.get(key) : null;
        if (action == null && baseActions != null) {
            // A key missing from the row is looked up in the list-level actions.
            action = baseActions.get(key);
        }
        if (action == null && "go".equals(key)) {
            // without a go action, a tap plays (as the home menu takes go, else play)
            action = actions != null && actions.get("play") != null ? actions.get("play")
                    : baseActions != null ? baseActions.get("play") : null;
        }
        // Only a HashMap action runs; any other value, a missing one included, leaves the tap
        // without effect.
        if (action instanceof HashMap) {
            executeAction(fragment, cmd, callbackId, baseActions, fragment.getCategoryType(),
                    (HashMap<String, Object>) action, item, (String) item.get("nextWindow"), null, -1, position);
        }
    }

    public static ContentListFragment newInstance(Bundle args) {
        // The callback id is made unique per creation time; contextGroup is the same millisecond
        // count truncated to int.
        args.putString("callbackId", ContentListFragment.class.getCanonicalName() + '.' + System.currentTimeMillis());
        args.putInt("contextGroup", (int) System.currentTimeMillis());
        ContentListFragment fragment = new ContentListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        displayTitle = args.getString("title");
        action = (HashMap<String, Object>) args.getSerializable("action");
        baseItem = (HashMap<String, Object>) args.getSerializable("baseItem");
        baseActions = (HashMap<String, Object>) args.getSerializable("baseActions");
        listType = (CategoryType) args.getSerializable("listType");
        hasArt = args.getBoolean("hasArt");
        haveAdd = args.getBoolean("haveAdd");
        multiLine = args.getBoolean("multiLine");
        // -1 when the arguments carry none.
        requestedItemId = args.getInt("requestedItemId", -1);
        searchText = args.getString("searchText");
        actionParams = (Object[]) args.getSerializable("actionParams");
        itemsKey = args.getString("itemsKey");
        // Copied into items, which the adapter shares, so later windows update what it shows.
        ArrayList<Object> list = (ArrayList<Object>) args.getSerializable("list");
        if (list != null) {
            items.addAll(list);
        }

        broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        intentFilter = new IntentFilter(ACTION_RELOAD);
        intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_CONTENT_FRAGMENT");
        // Lets broadcasts that carry this list's title as a category match; an intent matches only
        // if every category it carries is listed here.
        intentFilter.addCategory(title);
        intentFilter.addCategory("com.garmerex.android.squeezectrl.download.SongDownloadManager.EVENT_DOWNLOAD_MANAGER");
        intentFilter.addAction("com.garmerex.android.squeezectrl.download.SongDownloadManager.FETCHED_TRACKS");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment.POSITIVE_RETURN");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT");
        intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU");
        intentFilter.addAction("com.garmerex.android.squeezectrl.REQUEST_HEADER_MENU");
        intentFilter.addAction("com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK");

        adapter = new EditItemAdapter(requireContext());
        // 10 and 2 dp turned into pixels with rounding; at density 2.0 that is 20 and 4 px.
        adapter.setPaddings((int) (10 * SqueezeCtrl.density + 0.5f), (int) (2 * SqueezeCtrl.density + 0.5f));
        // The adapter holds the items list itself, so set calls in onItems show after a notify.
        adapter.setItems(items);
        adapter.setItemListener(new RowListener());
        // the first rows came with the arguments; the others are loaded as they come into view
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout filterBar = new LinearLayout(context);
        filterText = new EditText(context);
        filterText.setSingleLine(true);
        filterText.setHint(android.R.string.search_go);
        filterBar.addView(filterText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton clear = new ImageButton(context);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Invisible rather than gone, so the field keeps its width as the button toggles.
        clear.setVisibility(searchText == null || searchText.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        filterBar.addView(clear);
        filterClearButton = clear;
        // library lists can be filtered through the server's search
        filterBar.setVisibility(listType != null && listType != CategoryType.NONE ? View.VISIBLE : View.GONE);
        root.addView(filterBar);
        View list = inflater.inflate(R.layout.content_list_with_fastscroller, root, false);
        // Weight 1 with zero height gives the list all the space below the filter bar.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search is restored before the watcher is attached, so setting it schedules no
        // search.
        if (searchText != null) {
            filterText.setText(searchText);
        }
        filterText.addTextChangedListener(new FilterTextWatcher(this, requireActivity()));
        filterClearButton.setOnClickListener(new ClearFilterListener(this));

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        fastScroller = view.findViewById(R.id.fast_scroller);
        if (fastScroller != null) {
            fastScroller.setOnTouchListener(new FastScrollerTouchListener(fastScroller));
            fastScroller.setRecyclerView(recyclerView);
            recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        }
        // Every scroll step looks for missing rows in view; loadVisible returns at once while a
        // window is loading.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                loadVisible();
            }
        });
        // Sets the fast scroller for the rows already present from the arguments.
        updateScroller();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon setting is read again on each resume, with a full rebind to apply it.
        adapter.showIcons = ServerManager.areIconsEnabled();
        adapter.notifyDataSetChanged();
        broadcastManager.registerReceiver(receiver, intentFilter);
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE")
                .putExtra("title", displayTitle != null ? displayTitle.replace("\n", " - ") : ""));
        // the title opens the header's drop-down, which holds the actions of the item listed here
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ENABLE_HEADER_MENU")
                .putExtra("hasHeaderMenu", true).putExtra("menuState", BaseHeaderMenuFragment.HeaderPage.CONTENT));
    }

    /**
     * Answers the header's REQUEST_HEADER_MENU with the rows of this list's more action for the
     * item the list shows. They come back as HEADER_MENU_ITEM_CLICK; being a context menu, they
     * leave this list where it is on a parent next window.
     */
    @SuppressWarnings("unchecked")
    private void requestHeaderMenu(SqueezeCmd cmd) {
        Object more = baseActions != null ? baseActions.get("more") : null;
        // Up to 200 rows of the more action for baseItem; a null cmd or a more that is not a map
        // skips the request.
        ArrayList<Object> command = cmd != null && more instanceof Map ? ContentHelper.buildCommand(cmd.serverId, listType,
                (Map<String, Object>) more, baseItem, 0, 200, -1, null) : null;
        final Intent reply = new Intent("com.garmerex.android.squeezectrl.HEADER_MENU_RETURN")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU").putExtra("callbackId", title);
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Without a command an empty list is still sent, so the header always gets an answer.
        if (command == null) {
            broadcastManager.sendBroadcast(reply.putExtra("list", rows));
            return;
        }
        cmd.sendCommandTo(null, new SqueezeCmd.ResponseCallback() {
            @Override
            public void onSuccess(Object result, Object data) {
                // A reply that is not a map is read as empty, giving an empty row list.
                Map<String, Object> map = result instanceof Map ? (Map<String, Object>) result : new HashMap<String, Object>();
                if (map.get("item_loop") instanceof Object[]) {
                    for (Object row : (Object[]) map.get("item_loop")) {
                        ((HashMap<String, Object>) row).put("isContextMenu", 1);
                        rows.add((HashMap<String, Object>) row);
                    }
                }
                Object base = map.get("base");
                // The reply's base actions go too; a HEADER_MENU_ITEM_CLICK passes its actions
                // extra back as the base actions of the tap.
                broadcastManager.sendBroadcast(reply.putExtra("list", rows).putExtra("actions",
                        base instanceof Map ? (HashMap<String, Object>) ((Map<String, Object>) base).get("actions") : null));
            }

            @Override
            public boolean onFailure(Object error, Object data) {
                // A failed request still answers with the empty list, then reports the error.
                broadcastManager.sendBroadcast(reply.putExtra("list", rows));
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                        .putExtra("message", "Error fetching header menu: " + error));
                return true;
            }
        }, command.toArray());
    }

    @Override
    public void onPause() {
        broadcastManager.unregisterReceiver(receiver);
        // A search typed just before pausing is dropped instead of run in the background.
        filterText.removeCallbacks(searchRunnable);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null && fastScroller != null) {
            recyclerView.removeOnScrollListener(fastScroller.getOnScrollListener());
        }
        super.onDestroyView();
    }

    private void updateScroller() {
        if (fastScroller != null) {
            // Example: 31 rows show the fast scroller and hide the normal scrollbar; 30 or fewer,
            // or the disableFastScroller setting, do the reverse.
            boolean show = items.size() > 30
                    && !PreferenceHelper.getPreferences(requireContext()).getBoolean("disableFastScroller", false);
            fastScroller.setVisibility(show ? View.VISIBLE : View.GONE);
            recyclerView.setVerticalScrollBarEnabled(!show);
        }
    }

    /**
     * Asks for the first missing row from the top of the screen to a screen's height below it,
     * and the rows after it: the list loads its windows as it scrolls.
     */
    private void loadVisible() {
        // One window at a time: while loading is set, further scans wait for the current window.
        if (loading || recyclerView == null || !isAdded()) {
            return;
        }
        LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = Math.max(0, layout.findFirstVisibleItemPosition()), last = layout.findLastVisibleItemPosition();
        // Scans from the first visible row to one screen past the last. Example: rows 10 to 19
        // visible scans 10 to 29 (2*19-10+1). With nothing laid out, last is -1 and nothing is
        // scanned.
        for (int i = first; i < items.size() && i <= 2 * last - first + 1; i++) {
            if (items.get(i) == null) {
                // Only the first null is asked for; its window covers up to CHUNK_SIZE rows from
                // there.
                requestItems(i, generation);
                return;
            }
        }
    }

    private void requestItems(final int offset, final int loadGeneration) {
        final SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) {
            return;
        }
        // A window of CHUNK_SIZE rows at offset, built from the same command, item, search and
        // parameters this instance was created with.
        final ArrayList<Object> command = ContentHelper.buildCommand(cmd.serverId, listType, action, baseItem, offset,
                CHUNK_SIZE, requestedItemId, searchText, actionParams);
        // A null command means nothing is sent, and loading stays as it was.
        if (command == null) {
            return;
        }
        // Cleared on the main thread by onItems of the current generation or after a failure.
        loading = true;
        // Captured now, so the rows are prepared with the URL of the server that was asked.
        final String baseUrl = cmd.getBaseUrl();
        requestSection(cmd, listType, command, new ContentHelper.SectionListener() {
            @Override
            public void onResult(final ContentHelper.ItemSection section) {
                cmd.sendCommandTo(null, new SqueezeCmd.ResponseCallback() {
                    @Override
                    public void onSuccess(final Object result, Object data) {
                        if (result instanceof Map) {
                            // Handed to the main thread, where items and the adapter change.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onItems(loadGeneration, offset, baseUrl, (Map<?, ?>) result, section);
                                }
                            });
                        }
                    }

                    @Override
                    public boolean onFailure(Object error, Object data) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loading = false;
                            }
                        });
                        // Reported only after loading is posted to be cleared, so the list can try
                        // again on the next scroll.
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                                .putExtra("message", "Error loading list: " + error));
                        return true;
                    }
                }, command.toArray());
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void onItems(int loadGeneration, int offset, String baseUrl, Map<?, ?> result, ContentHelper.ItemSection section) {
        // A reply from before the last loadStack is dropped; the newer request has already set
        // loading, so it stays set.
        if (loadGeneration != generation) {
            return;
        }
        loading = false;
        // A detached fragment drops the rows; loading is already cleared.
        if (getContext() == null) {
            // the list is gone
            return;
        }
        int count = SqueezeUtils.asInt(result.get("count"), 0);
        Object[] loop = result.get("item_loop") instanceof Object[] ? (Object[]) result.get("item_loop") : new Object[0];
        if (offset == 0) {
            items.clear();
            // A first window resets items to count null slots, then fills its rows. Example: count
            // 250 and 100 rows leave 150 nulls, which windows at 100 and 200 fill.
            items.addAll(Collections.nCopies(count, null));
        }
        // Rows past the list's size are dropped, so a window never grows the list beyond count.
        for (int i = 0; i < loop.length && offset + i < items.size(); i++) {
            Map<String, Object> item = (Map<String, Object>) loop[i];
            ContentHelper.prepareItem(item, baseUrl, i, hasArt, baseActions, multiLine, haveAdd, section, 0, itemsKey);
            items.set(offset + i, item);
        }
        adapter.notifyDataSetChanged();
        if (recyclerView != null) {
            updateScroller();
        }
        if (offset == 0 && reloadStack != null) {
            // the reload asked for by a child list is done: the child takes its item again
            Bundle bundle = new Bundle();
            // Stores a reference to this fragment through the fragment manager, so each child's
            // RELOAD_COMPLETE carries this list.
            getParentFragmentManager().putFragment(bundle, "fragment", this);
            // Each waiting child gets its own broadcast, addressed by its id as a category.
            for (String child : reloadStack) {
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RELOAD_COMPLETE")
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_CONTENT_FRAGMENT")
                        .addCategory(child).putExtras(bundle));
            }
            // Cleared so a later first window does not notify the same children again.
            reloadStack = null;
        }
        // A non-empty window is followed by another scan, so gaps still in view load in turn; an
        // empty one ends the chain.
        if (loop.length > 0) {
            loadVisible();
        }
    }

    /**
     * Loads the list again from its first row, then tells the lists of the stack.
     */
    @Override
    public void loadStack(Stack<String> stack) {
        reloadStack = stack;
        // The pre-increment gives the request the new generation, so every older reply fails the
        // check in onItems.
        requestItems(0, ++generation);
    }

    /**
     * Nothing in the code reads a list fragment's menu data (SubMenuFragment has none either).
     */
    @Override
    public HashMap<String, Object> getMenuData() {
        return null;
    }

    @Override
    public HashMap<String, Object> getContentData() {
        // The item this list shows, as received in the arguments.
        return baseItem;
    }

    @Override
    public HashMap<String, Object> getPlaylistData() {
        return action;
    }

    @Override
    public ArrayList<Object> getNowPlayingItems() {
        // The live list, with nulls for rows not yet loaded.
        return items;
    }

    @Override
    public CategoryType getCategoryType() {
        return listType;
    }

    /**
     * Turns row-view events into item lookups and passes them to handleItemClick or executeAction
     * with this list's title as callback id.
     */
    final class RowListener extends BaseItemAdapter.BaseItemListener {
        @SuppressWarnings("unchecked")
        private HashMap<String, Object> itemAt(View view) {
            int position = positionOf(view);
            // Null for a view without an adapter position (-1) or for a row still being loaded.
            return position >= 0 && position < items.size() ? (HashMap<String, Object>) items.get(position) : null;
        }

        /**
         * The row's own position: equal rows are told apart.
         */
        private int positionOf(View view) {
            return recyclerView.getChildAdapterPosition(view);
        }

        @Override
        public void onItemClick(View view) {
            HashMap<String, Object> item = itemAt(view);
            if (item == null) {
                return;
            }
            int position = positionOf(view);
            ClickAction.Mode mode = ClickAction.Mode.DEFAULT;
            // A missing viewType counts as 0, which goes down the plain path.
            int viewType = SqueezeUtils.asInt(item.get("viewType"), 0);
            if (viewType == EditItemAdapter.ViewType.CHECKBOX) {
                mode = ClickAction.Mode.CHECKBOX;
                // Flipped before handleItemClick, which reads the new value to choose on or off.
                item.put("checkbox", SqueezeUtils.asBoolean(item.get("checkbox"), false) ? 0 : 1);
            } else if (viewType == EditItemAdapter.ViewType.RADIO) {
                // Only rows that already have a radio key change; the tapped one becomes 1, the
                // rest 0.
                for (Object other : items) {
                    if (other instanceof Map && ((Map<String, Object>) other).containsKey("radio")) {
                        ((Map<String, Object>) other).put("radio", other == item ? 1 : 0);
                    }
                }
            }
            if (viewType == EditItemAdapter.ViewType.CHECKBOX || viewType == EditItemAdapter.ViewType.RADIO) {
                // A full refresh shows the changed marks before the command is sent.
                adapter.notifyDataSetChanged();
            }
            handleItemClick(ServerManager.getSqueezeCmd(), ContentListFragment.this, title, position, item,
                    baseActions, mode, false);
        }

        @Override
        public void onAddClicked(View view) {
            HashMap<String, Object> item = itemAt(view);
            if (item == null) {
                return;
            }
            // the row slides aside and back to show the add was taken
            float offset = -25 * SqueezeCtrl.density;
            ObjectAnimator out = ObjectAnimator.ofFloat(view, "translationX", 0, offset);
            out.addListener(new SlideOutListener(ContentListFragment.this));
            ObjectAnimator back = ObjectAnimator.ofFloat(view, "translationX", offset, 0);
            back.addListener(new ResetTranslationListener(ContentListFragment.this));
            AnimatorSet slide = new AnimatorSet();
            slide.playSequentially(out, back);
            slide.start();
            // add set to true makes handleItemClick pick the add action, skipping input dialogs
            // and submenus.
            handleItemClick(ServerManager.getSqueezeCmd(), ContentListFragment.this, title, positionOf(view), item,
                    baseActions, ClickAction.Mode.DEFAULT, true);
        }

        /**
         * The row's context menu: its more action, which lists the choices.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onItemLongClick(View view) {
            HashMap<String, Object> item = itemAt(view);
            if (item == null) {
                return;
            }
            Object actions = item.get("actions");
            Object more = actions instanceof Map ? ((Map<String, Object>) actions).get("more") : null;
            // A row without its own more falls back to the list's; a more that is not a HashMap
            // does nothing.
            if (more == null && baseActions != null) {
                more = baseActions.get("more");
            }
            if (more instanceof HashMap) {
                // No next window is passed: the more action opens its list, or its command is just
                // sent.
                executeAction(ContentListFragment.this, ServerManager.getSqueezeCmd(), title, baseActions, listType,
                        (HashMap<String, Object>) more, item, null, null, -1, positionOf(view));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onSpinnerSelected(Spinner spinner, int position) {
            HashMap<String, Object> item = (HashMap<String, Object>) spinner.getTag();
            // selectedIndex is stored one-based, so choosing the current selection returns early.
            // Example: selectedIndex 3 matches position 2.
            if (item == null || SqueezeUtils.asInt(item.get("selectedIndex"), -1) - 1 == position) {
                return;
            }
            // Stored before the command is sent, so a repeat of the same choice is ignored.
            item.put("selectedIndex", position + 1);
            handleItemClick(ServerManager.getSqueezeCmd(), ContentListFragment.this, title, position, item,
                    baseActions, ClickAction.Mode.SPINNER, false);
        }
    }
}
