/*
 * Shows every player of the server as one checkable row, name plus a state line, and keeps it
 * current from two sources. The first is the server-status broadcast, which rebuilds the rows from
 * ServerManager's player list. The second is the per-player status events, which refresh a cache
 * of states. A tap sends a power command, and a long press hands the player to ServerManager and
 * closes the screen. Players are subscribed for their own status as they first appear and are all
 * unsubscribed in onDestroy.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garmerex.android.squeezectrl.server.PlayerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's players with their state, each checked while powered on: a tap switches that
 * player's power, a long press selects it. The list follows the server: its status (players and
 * power) and each player's own status (altplayerstatus, OTHER_PLAYER_STATUS: what it plays).
 */
public class PlayerManager extends SubActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SqueezeCmd.StateListener {
    private static final String ACTION_PREFIX = "com.garmerex.android.squeezectrl.";
    /**
     * Replaced on every refresh; index i here is row i of the adapter and of the list's checks,
     * which the click handlers rely on.
     */
    private List<Map<String, String>> players = new ArrayList<>();
    /**
     * Last status per player id, filled by onEvent on the UI thread; a player without an entry
     * shows just "On" or "Off".
     */
    private final Map<String, PlayerStatus> states = new HashMap<>();
    /**
     * Ids already subscribed, so refresh subscribes only new ones and onDestroy can unsubscribe
     * exactly these.
     */
    private final List<String> subscribed = new ArrayList<>();
    private ListView list;
    private ArrayAdapter<String> adapter;
    private SqueezeCmd cmd;
    private SqueezeCmd.NotifyQueue stateQueue;

    private final BroadcastReceiver serverStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        setContentView(list);
        cmd = ServerManager.getSqueezeCmd();
        // Without a connection no listener is added, and rows show power only.
        if (cmd != null)
            stateQueue = cmd.addListener(SqueezeCmd.OTHER_PLAYER_STATUS, this, "PlayerManager");
        IntentFilter filter = new IntentFilter(ACTION_PREFIX + "RCVD_SERVER_STATUS");
        filter.addCategory(ACTION_PREFIX + "EVENT_SERVER_MANAGER");
        broadcastManager.registerReceiver(serverStatusReceiver, filter);
        // First fill; after this, each server-status broadcast calls refresh again.
        refresh();
    }

    /**
     * The players as the server reports them; a new one is subscribed.
     */
    private void refresh() {
        players = ServerManager.getPlayerList();
        List<String> added = new ArrayList<>();
        for (Map<String, String> player : players) {
            // Only ids not yet in subscribed are collected, so a player seen twice is subscribed
            // once.
            if (!subscribed.contains(player.get("id")))
                added.add(player.get("id"));
        }
        if (cmd != null && !added.isEmpty()) {
            // All new ids go in one call, and they are recorded only when that call was made.
            cmd.subscribeAltPlayers(added.toArray(new String[0]), "-");
            subscribed.addAll(added);
        }
        // The rows are rebuilt from scratch, so their order always matches players.
        adapter.clear();
        for (int i = 0; i < players.size(); i++) {
            Map<String, String> player = players.get(i);
            // getPlayerList encodes power as "1" or "0".
            boolean on = "1".equals(player.get("power"));
            // The connection's own player gets " (current)" after its name; the state text goes on
            // a second line.
            adapter.add(player.get("name") + (cmd != null && player.get("id").equals(cmd.playerId) ? " (current)" : "")
                    + "\n" + describe(on, states.get(player.get("id"))));
            // The check mark mirrors power, so a tap that toggles it means the opposite power
            // state.
            list.setItemChecked(i, on);
        }
    }

    /**
     * Builds the state text. For example, on with mode "play" and itemLoop[0] holding track "Song"
     * gives "Playing Song". Mode "pause" without a track map gives "Paused". Any other mode gives
     * "Stopped". Power off always gives "Off", whatever the status.
     */
    private static String describe(boolean on, PlayerStatus status) {
        if (!on)
            return "Off";
        if (status == null || status.mode == null)
            return "On";
        Object track = status.itemLoop != null && status.itemLoop.length > 0 && status.itemLoop[0] instanceof Map
                ? ((Map<?, ?>) status.itemLoop[0]).get("track") : null;
        switch (status.mode) {
            case "play":
                return "Playing" + (track != null ? " " + track : "");
            case "pause":
                return "Paused" + (track != null ? " " + track : "");
            default:
                return "Stopped";
        }
    }

    @Override
    public void onEvent(int type, final String playerId, final Object data, SqueezeCmd server) {
        // Events arrive off the UI thread; the cache and the adapter are only touched on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                states.put(playerId, (PlayerStatus) data);
                refresh();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the ListView toggles the check before calling this listener, so
        // a now-checked row sends power 1 and an unchecked one sends power 0.
        if (cmd != null)
            cmd.sendRaw(players.get(position).get("id"), "power", list.isItemChecked(position) ? 1 : 0);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // ServerManager's internal receiver handles INTERNAL_PLAYER_SELECT and makes this player
        // current.
        broadcastManager.sendBroadcast(new Intent(ACTION_PREFIX + "INTERNAL_PLAYER_SELECT").addCategory(ACTION_PREFIX + "EVENT_SERVER_MANAGER")
                .putExtra("playerId", players.get(position).get("id")));
        finish();
        // Returning true consumes the press, so no click (and no power toggle) follows.
        return true;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(serverStatusReceiver);
        if (cmd != null) {
            // The same queue that addListener returned must be given back to remove this listener.
            cmd.removeListener(SqueezeCmd.OTHER_PLAYER_STATUS, stateQueue);
            cmd.unsubscribeAltPlayers(subscribed.toArray(new String[0]));
        }
        super.onDestroy();
    }
}
