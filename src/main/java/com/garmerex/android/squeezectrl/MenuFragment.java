/*
 * Shows one node of the server's menu as a RecyclerView list and turns taps, spinner picks and
 * dialog results into server commands or navigation broadcasts. onCreate builds the broadcast
 * filter and adapter, onResume registers the receiver and binds ServerManager, and onStart
 * launches a FullRefreshTask that waits on serviceConnection until the binding is live and then
 * calls rebuildList on the main thread. Later RCVD_MENU or RELOAD_MENU broadcasts repeat that full
 * rebuild, while UPDATE_MENU runs UpdateListTask, which ends in refreshItems and only patches rows
 * in place. The fragment's own monitor guards the paused flag and the task fields, and the
 * serviceConnection monitor guards connected and the wake-up of waiting tasks. Every click path
 * ends in handleClick, which builds command arrays through buildCommand.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.adapter.MenuListAdapter;
import com.garmerex.android.squeezectrl.dialog.InputDialog;
import com.garmerex.android.squeezectrl.dialog.TextInputDialog;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.danoz.recyclerviewfastscroller.FastScrollerTouchListener;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * Receives clicks and spinner picks from MenuListAdapter and also implements the AdapterView
 * listeners; every one of these paths hands the chosen item to handleClick with this fragment's
 * callbackId and node.
 */
public final class MenuFragment extends androidx.fragment.app.Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        MenuListAdapter.MenuItemListener {

    /**
     * A go action whose cmd array contains any of these words is sent straight to the server with
     * menuCallback, and a list is not opened. The reply may then open an input dialog.
     */
    private static final List<String> directCommands = Arrays.asList("lineinlevel", "jivetonesettings");

    /**
     * Set true in onServiceConnected under the serviceConnection monitor, which wakes any task
     * waiting in doInBackground. Cleared on disconnect and in onPause, so the next resume or
     * broadcast binds again.
     */
    private boolean connected = false;
    /**
     * First visible adapter position and its pixel top, captured in onStop and restored by
     * rebuildList and by onCreate from saved state.
     */
    private int firstIndex = 0;
    private int firstOffset = 0;
    /**
     * True between onPause and onResume. refreshItems, rebuildList and the receiver's refresh
     * cases return early while it is set.
     */
    private boolean paused = false;
    /**
     * Unique per instance from newInstance and added as a filter category, so dialog results
     * tagged with this id reach this fragment.
     */
    private String callbackId;
    /**
     * Menu node id shown by this fragment, read from the arguments; "home" turns on the auto-load,
     * power and title rules in rebuildList and handleClick.
     */
    String node;

    private SharedPreferences prefs;
    private androidx.fragment.app.FragmentManager fragmentManager;
    private IntentFilter filter;
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private VerticalRecyclerViewFastScroller fastScroller;
    private FastScrollerTouchListener fastScrollTouchListener;
    /**
     * At most one pending task of each kind: starting a new one first cancels the previous one,
     * and onPause cancels both.
     */
    private UpdateListTask updateTask;
    private MenuFragment.FullRefreshTask fullRefreshTask;
    private MenuListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ServerManager serverManager;

    /**
     * Handles local broadcasts that match the filter built in onCreate. An intent with categories
     * must carry only categories in that filter (this fragment's callbackId, its node, or the
     * menu-manager event), while an intent without categories matches on its action alone.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // A broadcast with no action cannot be dispatched, so it is ignored.
            if (intentAction == null) return;
            switch (intentAction) {
                // Both a freshly received menu and a reload request rebuild the whole list through
                // FullRefreshTask and rebuildList.
                case "com.garmerex.android.squeezectrl.RCVD_MENU":
                case "com.garmerex.android.squeezectrl.RELOAD_MENU":
                    final androidx.fragment.app.FragmentActivity activity = getActivity();
                    if (activity == null) return;
                    // Same monitor as clearMenu, refreshItems, rebuildList and the pause block in
                    // onPause(). The paused check and the task swap therefore cannot interleave with
                    // pausing.
                    synchronized (MenuFragment.this) {
                        if (paused) return;
                        // A binding request is made if the service is not yet connected; the task
                        // queued below then blocks in doInBackground until onServiceConnected
                        // notifies.
                        if (!connected) {
                            Intent connectIntent = new Intent(activity,
                                    ServerManager.class);
                            activity.bindService(connectIntent,
                                    serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                        }
                        // Cancelling with interruption wakes a task still waiting on
                        // serviceConnection; it then returns FALSE and skips its rebuild.
                        if (fullRefreshTask != null) {
                            fullRefreshTask.cancel(true);
                        }
                        fullRefreshTask = new FullRefreshTask();
                        fullRefreshTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                    break;
                // Empties the list at once without waiting for the service.
                case "com.garmerex.android.squeezectrl.CLEAR_MENU":
                    clearMenu();
                    break;
                // UPDATE_MENU only rewrites existing rows (refreshItems), so it keeps the scroll
                // position and the row count.
                case "com.garmerex.android.squeezectrl.UPDATE_MENU":
                    final androidx.fragment.app.FragmentActivity activity1 = getActivity();
                    if (activity1 == null) return;
                    synchronized (MenuFragment.this) {
                        if (paused) return;
                        if (!connected) {
                            Intent connectIntent = new Intent(activity1,
                                    ServerManager.class);
                            activity1.bindService(connectIntent,
                                    serviceConnection,
                                    Context.BIND_AUTO_CREATE);
                        }
                        // Replaces a pending update; the serial executor runs these tasks one
                        // after another.
                        if (updateTask != null) {
                            updateTask.cancel(true);
                        }
                        updateTask = new UpdateListTask();
                        updateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                    break;
                // A confirmed text, time or slider dialog. The extras carry the menu action, the
                // menu item and the entered value.
                case "com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN":
                case "com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN":
                case "com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN":
                    Bundle args = intent.getExtras();
                    // The extras go to InputDialog.processExtras before action, item and
                    // actionParams are read from them.
                    InputDialog.processExtras(args);
                    HashMap<String, Object> action = (HashMap<String, Object>) args.get("action");
                    if (action != null) {
                        HashMap<String, Object> menuItem =
                                (HashMap<String, Object>) args.getSerializable("item");
                        Map<String, Object> params = (Map<String, Object>) action.get("params");
                        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                        // A params "menu" entry other than "nowhere" means the result opens a
                        // list; ContentListFragment.openList receives this fragment's callbackId
                        // so later results come back here.
                        if (params.containsKey("menu") &&
                                !params.get("menu").equals("nowhere")) {
                            ContentListFragment.openList(getActivity(), squeezeCmd,
                                    callbackId, null, action, menuItem, -1, null);
                        } else if (serverManager.getPlayerState().internalPlayer != null && menuItem != null &&
                                "settingsPlayerNameChange".equals(menuItem.get("id"))) {
                            // A player-name change while the internal player exists is handed to
                            // the server manager as a broadcast and is not sent as a server
                            // command. A value that is not a String is dropped.
                            Object value = args.get("value");
                            if (value instanceof String) {
                                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_NAME_CHANGE")
                                                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                                                .putExtra("value", (String) value));
                            }
                        } else {
                            // Any other confirmed input becomes one server command: the action's
                            // cmd and params, followed by the dialog's actionParams.
                            ArrayList commandParams = (ArrayList) args.getSerializable("actionParams");
                            if (commandParams != null) {
                                // Example: cmd ["alarm","update"], params {id:7}, actionParams
                                // ["time:300"] gives
                                // ["alarm","update","id:7","time:300","useContextMenu:1"]; -1 for
                                // start and quantity leaves out the paging numbers.
                                Object[] command = buildCommand(action, -1, -1, commandParams.toArray());
                                squeezeCmd.sendCommand(null, command);
                            }
                        }
                    }
                    break;
                case "com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT":
                    // -1 is the default when no value is sent, so a missing or negative index
                    // sends nothing.
                    int which = intent.getIntExtra("value", -1);
                    if (which >= 0) {
                        ArrayList<Map<String, Object>> items =
                                (ArrayList<Map<String, Object>>) intent.getSerializableExtra("items");
                        // The index is the position in the items list that was shown in the
                        // selection dialog.
                        Map item = items.get(which);
                        Map actions = (Map) item.get("actions");
                        // A choice carries a go action, or else a do action.
                        //noinspection unchecked
                        Object[] command = buildCommand(
                                (Map<String, Object>) (actions.get("go") != null ? actions.get("go") : actions.get("do")), -1, -1);
                        // Once the server has taken the selection command, this node's menu is
                        // asked for again so the list reflects the choice.
                        ServerManager.getSqueezeCmd().sendCommand(new SqueezeCmd.ResponseCallback() {
                            @Override
                            public void onSuccess(Object data, Object callbackData) {
                                ServerManager.requestMenu(node, "menu", 0, 100,
                                        "direct:1");
                            }

                            @Override
                            public boolean onFailure(Object data, Object callbackData) {
                                return false;
                            }
                        }, command);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binds to ServerManager for a reference to the running service; connected and notifyAll are
     * set under the same monitor that the two tasks wait on, so a task that checks connected and
     * then waits cannot miss the wake-up.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            serverManager = binder.getServerManager();
            // serverManager is assigned before connected is set, so a task that wakes finds a
            // usable reference.
            synchronized (serviceConnection) {
                connected = true;
                serviceConnection.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("MenuFragment", "onServiceDisconnected");
            // Only the flag is cleared; serverManager keeps its old reference until onPause sets
            // it to null.
            connected = false;
        }
    };

    /**
     * Handles replies to the direct commands sent from handleClick's go branch. The context is the
     * Object[]{action, menuItem, callbackId} built there.
     */
    private SqueezeCmd.ResponseCallback menuCallback = new SqueezeCmd.ResponseCallback() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Object response, Object context) {
            // A reply that is not a map carries no count or item_loop and is ignored.
            if (!(response instanceof Map)) return;
            Object[] params = (Object[]) context;
            final Map<String, Object> base = (Map<String, Object>) response;
            HashMap<String, Object> action = (HashMap<String, Object>) params[0];
            final HashMap<String, Object> menuItem = (HashMap<String, Object>) params[1];
            final String callbackId = (String) params[2];

            // A true count means the server returned choices (item_loop) that are shown in an
            // input dialog; a false or missing count shows nothing.
            if (SqueezeUtils.asBoolean(base.get("count"), false)) {
                final Bundle args = new Bundle();
                args.putSerializable("action", action);
                // The reply comes on the command thread; the dialog opens on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            InputDialog.showForItems(getActivity().getSupportFragmentManager(),
                                    (Object[]) base.get("item_loop"),
                                    menuItem, args, callbackId);
                    }
                });
            }
        }

        @Override
        public boolean onFailure(Object error, Object context) {
            // Failures are reported to the user through an ERROR_MSG broadcast with the error's
            // text, and the method returns true.
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error sending command: " +
                            error.toString()));
            return true;
        }
    };

    /**
     * Handles commands whose item or action names a nextWindow; on success a SHOW_NEXT_WINDOW
     * broadcast tells another component which window to show.
     */
    private SqueezeCmd.ResponseCallback nextWindowCallback = new SqueezeCmd.ResponseCallback() {
        @Override
        public void onSuccess(Object response, Object context) {
            // The context is the nextWindow value handed to sendCommandTo, so it must be
            // a String.
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_NEXT_WINDOW")
                    .putExtra("nextWindow", (String) context));
        }

        @Override
        public boolean onFailure(Object error, Object context) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error sending command: " +
                            error.toString()));
            return true;
        }
    };

    /**
     * Shared by the receiver, refreshItems and rebuildList; being synchronized it also takes the
     * fragment monitor, which the callers already hold.
     */
    private synchronized void clearMenu() {
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
        // Setting the adapter again makes the RecyclerView drop its current rows and bind afresh
        // from the emptied adapter.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Updates rows in place from ServerManager's cached menu for this node, without resetting
     * scroll. Requires a bound service and a fragment that is not paused.
     */
    private synchronized void refreshItems() {
        if (serverManager == null || paused)
            return;

        // An invalid node empties the list and sends JUMP_HOME, which returns to the home menu.
        if (!ServerManager.isMenuValid(node)) {
            //Menu invalid - clear it and jump home
            clearMenu();
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.JUMP_HOME"));
        } else {
            ArrayList<Map<String, Object>> menuItems =
                    ServerManager.getMenuItems(node);
            // Read from the RecyclerView rather than the field, because onDestroyView() detaches it and this
            // then yields null.
            MenuListAdapter adapter = (MenuListAdapter) recyclerView.getAdapter();
            // Rows are only rewritten when the cached list has as many items as the adapter; on a
            // size change nothing is updated here.
            if (menuItems != null && adapter != null &&
                    adapter.getItemCount() == menuItems.size()) {
                int size = menuItems.size();
                for (int i = 0; i < size; i++) {
                    adapter.setItem(i, menuItems.get(i));
                }
            }
        }
    }

    /**
     * Replaces the whole list with a copy of the cached menu, restores the saved scroll position,
     * runs auto-load once on the home node and broadcasts the node title. It runs on the main
     * thread from FullRefreshTask.onPostExecute.
     */
    private synchronized void rebuildList() {
        if (serverManager == null || paused)
            return;

        if (!ServerManager.isMenuValid(node)) {
            //Menu invalid - clear it and jump home
            clearMenu();
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.JUMP_HOME"));
        } else {
            ArrayList<Map<String, Object>> menuItems =
                    ServerManager.getMenuItems(node);
            final androidx.fragment.app.FragmentActivity activity = getActivity();
            Map itemToClick = null;
            // With no cached items, or once the fragment is detached, the list is emptied but the
            // title broadcast below is still sent.
            if (menuItems == null || activity == null) {
                clearMenu();
            } else {
                // Copying gives the adapter its own list.
                ArrayList<Map<String, Object>> localList = new ArrayList<>(menuItems);
                adapter.setItems(localList);
                adapter.notifyDataSetChanged();
                // The fast scroller only appears for more than 20 items: 21 items show it, 20 hide
                // it, and a true disableFastScroller preference always hides it.
                if ((menuItems.size() > 20) && !prefs.getBoolean("disableFastScroller", false)) {
                    fastScroller.setVisibility(View.VISIBLE);
                } else {
                    fastScroller.setVisibility(View.GONE);
                }
                // firstIndex and firstOffset come from onStop() or the saved state; both are 0 on first
                // display.
                layoutManager.scrollToPositionWithOffset(firstIndex,
                        firstOffset);
                if ("home".equals(node)) {
                    // AUTO_LOAD_PENDING is moved to AUTO_LOAD_DONE before the search, so auto-load
                    // happens at most once per pending state even if no item qualifies.
                    if (ServerManager.autoLoadState ==
                            ServerManager.LoadState.AUTO_LOAD_PENDING) {
                        ServerManager.autoLoadState = ServerManager.LoadState.AUTO_LOAD_DONE;
                        for (Map<String, Object> menuItem : localList) {
                            //noinspection unchecked
                            if (menuItem != null && menuItem.containsKey("autoLoad")) {
                                itemToClick = menuItem;
                                Log.i("MenuFragment", "autoLoad " +
                                        menuItem.get("id"));
                                break;
                            }
                        }
                    }
                }
            }
            // Title for NODE_CHANGE: on home it depends on connectionMode (0 uses the server name,
            // 1 a fixed label), and any other mode or no connection leaves it empty. Other nodes
            // use ServerManager's name for the node.
            String nodeName = "";
            if (node.equals("home")) {
                if (ServerManager.isConnected()) {
                    int connectionMode = ServerManager.connectionMode;
                    if (connectionMode == 0) {
                        nodeName = ServerManager.getServerName();
                    } else if (connectionMode == 1) {
                        nodeName = "MySqueezebox.com";
                    }
                }
            } else {
                nodeName = ServerManager.getNodeName(node);
            }
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.NODE_CHANGE")
                    .putExtra("node", node).putExtra("name", nodeName));
            // The auto-loaded item is clicked only after the list and title are updated, as if the
            // user had tapped it.
            if (itemToClick != null) {
                handleClick(getActivity(), callbackId, node, itemToClick);
            }
        }
    }

    /**
     * Routes one chosen item: a raw Object[] command is sent as is; a map item may send a
     * broadcast, open a text input dialog, push a sub-node, send its "do" command, or run or open
     * its "go" action. The checks run in that order and the first match wins.
     */
    private void handleClick(androidx.fragment.app.FragmentActivity activity, String callbackId, String nodeID,
                                    Object item) {
        // Spinner entries arrive as ready command arrays and skip all map handling. Without a
        // bound service or a command channel they are dropped.
        if (item instanceof Object[]) {
            if (serverManager != null) {
                SqueezeCmd cmd = ServerManager.getSqueezeCmd();
                if (cmd != null) {
                    cmd.sendCommand(null, (Object[])item);
                }
            }
            return;
        }
        HashMap<String, Object> menuItem = (HashMap<String, Object>) item;

        // menuSendIntent names an action to broadcast with the menu-manager category; this
        // fragment's own filter includes that category, so it may also receive it.
        if (menuItem.containsKey("menuSendIntent")) {
            String broadcastMsg = (String) menuItem.get("menuSendIntent");
            if (broadcastMsg != null) {
                broadcastManager.sendBroadcast(new Intent(broadcastMsg)
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
            }
        } else if (menuItem.containsKey("input")) {
            Object input = menuItem.get("input");
            // A non-map input entry ignores the click. The dialog starts with initialText when it
            // is a String, or with an empty string.
            if (!(input instanceof Map)) return;
            Object initialText = ((Map) input).get("initialText");
            String inputVal = "";
            if (initialText instanceof String) {
                inputVal = (String)initialText;
            }
            TextInputDialog.newInstance(
                    callbackId,
                    (String) menuItem.get("text"), null,
                    inputVal, menuItem, null)
                    .show(fragmentManager, "text_input_dialog");
        } else if (SqueezeUtils.asBoolean(menuItem.get("isANode"), false)) {
            //Push this node to the stack
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PUSH_MENU")
                    .putExtra("node", (String) menuItem.get("id"))
                    .putExtra("useBackStack", true));
        } else {
            // Every command path below needs both a bound service and a command channel; otherwise
            // the click does nothing.
            Object callbackData;
            if (serverManager == null) return;
            SqueezeCmd cmd = ServerManager.getSqueezeCmd();
            if (cmd == null) return;
            if (menuItem.containsKey("actions")) {
                Object object = menuItem.get("actions");
                Object[] command;
                if (object != null) {
                    HashMap<String, Object> actions = (HashMap<String, Object>) object;
                    // A "do" action is sent with no start or quantity, because it runs a command
                    // and does not list items.
                    if (actions.containsKey("do")) {
                        Map<String, Object> action = (Map<String, Object>) actions.get("do");
                        command = buildCommand(action, -1, -1);
                        if (command == null) {
                            Log.e("MainActivity", "menuClick: Invalid command params");
                            return;
                        }
                        if (nodeID != null && nodeID.equals("home")) {
                            // On the home node, the power item with the internal player present
                            // becomes an INTERNAL_POWER broadcast; every other home "do" is sent
                            // as a plain command.
                            if (serverManager.getPlayerState().internalPlayer != null &&
                                    "playerpower".equals((String)menuItem.get("id"))) {
                                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_POWER")
                                        .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                            } else {
                                cmd.sendCommand(null, command);
                            }
                        } else {
                            // Source items switch the server connection: source_mysb uses the
                            // "mysb" source, any other "source_" id uses the "local" source with
                            // the ServerInfo held in the item. A SWITCH_SOURCE broadcast goes out
                            // first.
                            if (menuItem.get("id").equals("source_mysb")) {
                                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SWITCH_SOURCE"));
                                serverManager.switchSource("mysb",
                                        null, command);
                            } else if (menuItem.get("id").toString().startsWith("source_")) {
                                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SWITCH_SOURCE"));
                                serverManager.switchSource("local",
                                        (ServerInfo) menuItem.get("server"),
                                        command);
                            } else if (action.containsKey("nextWindow")) {
                                // The nextWindow value travels as the callback context, which
                                // nextWindowCallback puts in its broadcast.
                                cmd.sendCommandTo(action.get("nextWindow"),
                                        nextWindowCallback, command);
                            } else {
                                cmd.sendCommand(null, command);
                            }
                        }
                        return;
                    } else if (actions.containsKey("go")) {
                        // A "go" action either runs a direct command, runs a command that leads to
                        // a nextWindow, or opens a list (the openList call below).
                        HashMap<String, Object> action = (HashMap<String, Object>) actions.get("go");
                        Object[] rawCmdNode = (Object[]) action.get("cmd");
                        // A go action without a cmd array skips both checks and opens a list.
                        if (rawCmdNode != null) {
                            List cmdNodeList = Arrays.asList(rawCmdNode);
                            // The first direct command word found decides; the command asks for
                            // items 0 to 199 (start 0, quantity 200) and the reply goes to
                            // menuCallback.
                            for (String directCommand : directCommands) {
                                if (cmdNodeList.contains(directCommand)) {
                                    command = buildCommand(action, 0, 200);

                                    if (command == null) {
                                        Log.e("MainActivity", "menuClick: Invalid command params");
                                        return;
                                    }
                                    // This array is the context menuCallback unpacks in order:
                                    // action, item, callbackId.
                                    callbackData = new Object[]{
                                            action,
                                            menuItem,
                                            callbackId
                                    };
                                    cmd.sendCommandTo(callbackData, menuCallback, command);
                                    return;
                                }
                            }
                            // A nextWindow on the item itself (not on the action, as in the "do"
                            // branch) sends the paged command and lets nextWindowCallback pick the
                            // next screen.
                            if (menuItem.containsKey("nextWindow")) {
                                command = buildCommand(action, 0, 200);
                                cmd.sendCommandTo(menuItem.get("nextWindow"),
                                        nextWindowCallback, command);
                                return;
                            }
                        }
                    }
                    // Any go action not handled above opens a list, and results carrying this
                    // callbackId return to this fragment.
                    ContentListFragment.openList(activity, cmd,
                            callbackId, null, (HashMap<String, Object>) actions.get("go"),
                            menuItem, -1, null);
                }
            }
        }
    }

    /**
     * Builds a server command array: the action's cmd words, then start and quantity when each is
     * 0 or more, then every non-null param as "key:value" except useContextMenu, then the
     * additional values, and always "useContextMenu:1" last. Returns null when cmd is not an
     * Object[].
     */
    public static Object[] buildCommand(Map<String, Object> action, int start,
                                             int quantity, Object... additional) {
        final String cmdKey = "cmd";
        Object[] command;
        Object cmdValue = action.get(cmdKey);
        // A missing or non-array cmd gives null, which handleClick logs and treats as invalid.
        if (!(cmdValue instanceof Object[])) return null;
        Object[] commandArray = (Object[])cmdValue;
        ArrayList<Object> cmdList = new ArrayList<>(
                Arrays.asList(commandArray));
        // Example: cmd ["browselibrary","items"], start 0, quantity 200, params {mode:"albums"}
        // gives ["browselibrary","items",0,200,"mode:albums","useContextMenu:1"].
        if (start >= 0) {
            cmdList.add(start);
        }
        if (quantity >= 0) {
            cmdList.add(quantity);
        }
        if (action.containsKey("params")) {
            final String paramsKey = "params";
            Map<String, Object> params =
                    (Map<String, Object>) action.get(paramsKey);
            final String useContextMenuKey = "useContextMenu";
            for (String key : params.keySet()) {
                // Params are added in the map's iteration order; null values are left out, and
                // useContextMenu is added once at the end.
                if (params.get(key) != null &&
                        !key.equals(useContextMenuKey)) {
                    cmdList.add(key + ":" + params.get(key).toString());
                }
            }
        }
        // Extra values keep their own type and are added as they are, not in key:value form.
        if (additional != null && additional.length > 0) {
            cmdList.addAll(Arrays.asList(additional));
        }
        cmdList.add("useContextMenu:1");
        command = cmdList.toArray();
        return command;
    }

    /**
     * Creates a fragment for one node; each instance gets a callbackId from the current time,
     * which tells its dialog results apart from those of other menu fragments.
     */
    public static MenuFragment newInstance(String nodeId) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        args.putString("node", nodeId);
        args.putString("callbackId", "com.garmerex.android.squeezectrl.MenuFragment." +
                System.currentTimeMillis());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads node and callbackId from the arguments and sets up everything that does not need a
     * view: preferences, the filter, the broadcast manager, the restored scroll position and the
     * adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        callbackId = args.getString("callbackId");
        node = args.getString("node");
        prefs = PreferenceHelper.getPreferences(getActivity());
        fragmentManager = this.getFragmentManager();
        // Categories limit which categorised broadcasts arrive; the actions listed below are the
        // ones onReceive handles.
        filter = new IntentFilter();
        filter.addCategory(callbackId);
        filter.addCategory(node);
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.RCVD_MENU");
        filter.addAction("com.garmerex.android.squeezectrl.CLEAR_MENU");
        filter.addAction("com.garmerex.android.squeezectrl.UPDATE_MENU");
        filter.addAction("com.garmerex.android.squeezectrl.RELOAD_MENU");
        filter.addAction("com.garmerex.android.squeezectrl.dialog.SliderDialog.POSITIVE_RETURN");

        filter.addAction("com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN");
        filter.addAction("com.garmerex.android.squeezectrl.dialog.TimeInputDialog.POSITIVE_RETURN");
        filter.addAction("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT");

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // A restored position replaces the zero defaults, so rebuildList scrolls back to where the
        // user was.
        if (savedInstanceState != null) {
            firstIndex = savedInstanceState.getInt("firstIndex");
            firstOffset = savedInstanceState.getInt("firstOffset");
        }

        adapter = new MenuListAdapter(getActivity(), this);
        // Converts dp to pixels with rounding: at density 2.0, 10 dp gives (int)20.5 = 20 px and 2
        // dp gives (int)4.5 = 4 px.
        final int hPadding = (int) (10F * SqueezeCtrl.density + 0.5F);
        final int vPadding = (int) (2F * SqueezeCtrl.density  + 0.5F);
        adapter.horizontalPadding = hPadding;
        adapter.verticalPadding = vPadding;
        // Stable ids let the RecyclerView match rows across the notifyDataSetChanged calls in
        // rebuildList and clearMenu.
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_list, container, false);
    }

    /**
     * Wires the list, layout manager, divider decorations and fast scroller to the views of
     * R.layout.menu_list. The adapter was made in onCreate, so a new view reuses it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.list);
        fastScroller = view.findViewById(R.id.fast_scroller);

        // The layoutManager field set here is the one rebuildList and onStop use for scrolling and
        // for reading the position.
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            Drawable divider = requireContext().getResources().getDrawable(
                    android.R.drawable.divider_horizontal_dark);
            recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true), -1);
        } else {
            Drawable divider = requireContext().getResources().getDrawable(
                    android.R.drawable.divider_horizontal_dark, null);
            recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true), -1);
        }

		// The touch listener is kept in a field so onStop can cancel its pending hide and
		// fade-out.
		fastScrollTouchListener = new FastScrollerTouchListener(fastScroller);
		fastScroller.setOnTouchListener(fastScrollTouchListener);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			Drawable divider = requireContext().getResources().getDrawable(
					android.R.drawable.divider_horizontal_dark);
			recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true), -1);
		} else {
			Drawable divider = requireContext().getResources().getDrawable(
					android.R.drawable.divider_horizontal_dark, null);
			recyclerView.addItemDecoration(new SimpleListDividerDecorator(divider, true), -1);
		}
    }

    /**
     * Maps the tapped row view back to its adapter position and item; a detached list or a missing
     * item ignores the tap.
     */
    @Override
    public void onItemClicked(View v) {
        if (recyclerView != null) {
            int position = recyclerView.getChildAdapterPosition(v);
            MenuListAdapter adapter =
                    (MenuListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                Map item = (Map)adapter.getItem(position);
                if (item != null) {
                    handleClick(getActivity(),
                            callbackId,
                            node,
                            item);
                }
            }
        }
    }

    /**
     * Spinner entries are command arrays kept in the row's tag under "items". The stored
     * selectedIndex is compared minus one: a stored 3 means position 2 is current, and picking 2
     * again sends nothing.
     */
    @Override
    public void onSpinnerSelected(Spinner spinner, int selectedIndex) {
        Map spinnerData = (Map)spinner.getTag();
        int currentIndex = SqueezeUtils.asInt(spinnerData.get("selectedIndex"), -1);
        //Handle the selection only if it differs from the current index
        if (currentIndex - 1 != selectedIndex) {
            Object[] command = (Object[])spinnerData.get("items");
            handleClick(
                    getActivity(),
                    callbackId,
                    node,
                    command[selectedIndex]);
        }
    }

    /**
     * Clears paused, starts listening for broadcasts and binds to the service if not yet
     * connected; the refresh itself is started in onStart or by later broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        broadcastManager.registerReceiver(receiver, filter);
        synchronized (serviceConnection) {
            if (!connected) {
                Intent connectIntent = new Intent(getActivity(),
                        ServerManager.class);
                getActivity().bindService(connectIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the position last captured in onStop().
        outState.putInt("firstIndex", firstIndex);
        outState.putInt("firstOffset", firstOffset);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops broadcasts first, then under the fragment monitor marks the fragment paused and
     * cancels both tasks, so a broadcast being handled cannot start a new task after this.
     */
    @Override
    public void onPause() {
        super.onPause();
        broadcastManager.unregisterReceiver(receiver);
        synchronized (this) {
            paused = true;
            if (fullRefreshTask != null) {
                fullRefreshTask.cancel(true);
            }
            if (updateTask != null) {
                updateTask.cancel(true);
            }
        }
        // Cleared before unbinding, so a later broadcast or onResume binds again.
        connected = false;
        synchronized (serviceConnection) {
            // Unbinding when no binding is held throws; the exception is swallowed so onPause
            // always finishes.
            try {
                getActivity().unbindService(serviceConnection);
            } catch (Exception ignore) {
            }
            // With serverManager null, refreshItems and rebuildList return at once until the
            // service reconnects.
            serverManager = null;
        }
    }

    /**
     * Empties and detaches the adapter so the old view no longer holds rows, and drops scroll
     * listeners, including the fast scroller's.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(null);
        }
        //noinspection ConstantConditions
        recyclerView.clearOnScrollListeners();
    }

    /**
     * AdapterView variant of a row click: the item at the position goes to handleClick, and a null
     * item is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                                      int position, long id) {
        Map item = (Map) parent.getItemAtPosition(position);
        if (item != null) {
            handleClick(getActivity(),
                    callbackId,
                    node,
                    item);
        }
    }

    /**
     * AdapterView variant of onSpinnerSelected, with the same minus-one comparison against the
     * stored selectedIndex.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                                         int position, long id) {
        Map spinnerData = (Map)parent.getTag();
        int currentIndex = SqueezeUtils.asInt(spinnerData.get("selectedIndex"), -1);
        //Handle the selection only if it differs from the current index
        if (currentIndex - 1 != position) {
            Object[] command = (Object[])spinnerData.get("items");
            handleClick(
                    getActivity(),
                    callbackId,
                    node,
                    command[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Each start hides the fast scroller and queues a full rebuild, which waits for the service
     * binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        fastScroller.setAlpha(0);
        synchronized (this) {
            // This first refresh uses the thread pool executor, while refreshes from broadcasts
            // use the serial one.
            fullRefreshTask = new FullRefreshTask();
            fullRefreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hides the fast scroller at once and records the first visible row and its offset for later
     * restoring.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stop the fast scroller's pending hide and hide it now
        fastScrollTouchListener.handler.removeCallbacks(fastScrollTouchListener.hideTask);
        fastScrollTouchListener.fadeOut.cancel();
        fastScrollTouchListener.fastScroller.setAlpha(0.0F);
        if (recyclerView != null) {
            // Keeps the first visible position and its pixel offset for rebuildList and onSaveInstanceState(Bundle)
            // to restore.
            firstIndex = layoutManager.findFirstVisibleItemPosition();
            View view = recyclerView.getChildAt(0);
            firstOffset = (view == null) ? 0 : view.getTop();
        }
    }

    /**
     * Waits off the main thread until the service is connected, then refreshes the rows in place
     * on the main thread.
     */
    final class UpdateListTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
        	// The connected check and the wait hold the same monitor as onServiceConnected's
        	// set-and-notify, so the notify cannot come between them.
        	synchronized (serviceConnection) {
                try {
                    if (!connected)
                        serviceConnection.wait();
                } catch (InterruptedException e) {
                    // Reached when cancel(true) interrupts the wait; FALSE means no refresh is
                    // done.
                    Log.w("MenuFragment", "UpdateListTask Interrupted");
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled AsyncTask does not call onPostExecute, so this runs only for a finished
            // task.
            if ((Boolean)result) {
                refreshItems();
            }
        }
    }

    /**
     * Same wait as UpdateListTask, but it ends in rebuildList, which replaces the list, restores
     * the scroll position and broadcasts the node title.
     */
    final class FullRefreshTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
        	// Like UpdateListTask, it only waits when not connected; a connection made before this
        	// check returns TRUE at once.
        	synchronized (serviceConnection) {
                try {
                    if (!connected)
                        serviceConnection.wait();
                } catch (InterruptedException e) {
                    Log.w("MenuFragment", "UpdateListTask Interrupted");
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Object result) {
            // rebuildList itself returns early if the fragment was paused or lost its service
            // since the wait ended.
            if ((Boolean)result) {
				rebuildList();
            }
        }
    }

}
