package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.adapter.HomeMenuSortAdapter;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sorts the home menu: its items are dragged by their handles into a new order. On leaving, a
 * changed order is stored for the current player under "<player id>_menu", which MenuManager
 * reads, and INIT_MENU rebuilds the home menu with it.
 */
public class EditHomeActivity extends SubActivity implements HomeMenuSortAdapter.OnItemMoveListener {
    private final ArrayList<Map<String, Object>> items = new ArrayList<>();
    private com.c.a.a.a.d.l dragManager;
    private boolean moved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, Object>> home = ServerManager.getMenuItems("home");
        if (home != null) {
            items.addAll(home);
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        dragManager = new com.c.a.a.a.d.l();
        list.setAdapter(dragManager.a(new HomeMenuSortAdapter(items, this)));
        dragManager.a(list);
        setContentView(list);
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Adapter positions: the header is row 0.
        items.add(to - 1, items.remove(from - 1));
        moved = true;
    }

    @Override
    public void onPause() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (moved && cmd != null) {
            ArrayList<Object> order = new ArrayList<>();
            for (Map<String, Object> item : items) {
                order.add(item.get("id"));
            }
            prefs.edit().putString(cmd.playerId + "_menu", org.d.a.d.a.a_2.a(order.toArray())).apply();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.garmerex.android.squeezectrl.INIT_MENU")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
            moved = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        dragManager.a();
        super.onDestroy();
    }
}
