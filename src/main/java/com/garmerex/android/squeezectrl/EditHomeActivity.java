/*
 * Builds a drag-and-drop list from copies of the home menu items, so dragging and ticking never
 * change the server's own list. Drags reorder the shared items list through onItemMoved, and taps
 * move the single autoLoad tick through onItemTap. Both callbacks offset adapter positions by one
 * for the header row. onPause writes the new id order only if something moved, then asks the menu
 * manager to rebuild. onDestroy releases the drag manager set up in onCreate.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import com.garmerex.android.squeezectrl.a.RecyclerTapListener;
import com.garmerex.android.squeezectrl.adapter.HomeMenuSortAdapter;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts the home menu: its items are dragged by their handles into a new order. On leaving, a
 * changed order is stored for the current player under "<player id>_menu", which MenuManager
 * reads, and INIT_MENU rebuilds the home menu with it. A tap ticks the item that opens at start
 * (the "autoLoad" setting, its id), or unticks it.
 */
public class EditHomeActivity extends SubActivity implements HomeMenuSortAdapter.OnItemMoveListener,
        RecyclerTapListener.TapCallback {
    /**
     * Shared with the adapter, which reads the same list, so an item at adapter position p is
     * items[p - 1].
     */
    private final ArrayList<Map<String, Object>> items = new ArrayList<>();
    private RecyclerViewDragDropManager dragManager;
    private HomeMenuSortAdapter adapter;
    /**
     * Set by any drag and cleared once the order is saved, so a later pause without new drags
     * writes nothing.
     */
    private boolean moved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, Object>> home = ServerManager.getMenuItems("home");
        if (home != null) {
            // copies, ticked as the setting says
            for (Map<String, Object> item : home) {
                Map<String, Object> copy = new HashMap<>(item);
                // Drops any tick the source item carries, so only the stored setting decides which
                // copy is ticked.
                copy.remove("autoLoad");
                // With the setting "x" and items x and y, only x's copy gets the tick; a missing
                // id or a missing setting ticks nothing.
                if (copy.get("id") != null && copy.get("id").equals(prefs.getString("autoLoad", null)))
                    copy.put("autoLoad", Boolean.TRUE);
                items.add(copy);
            }
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        dragManager = new RecyclerViewDragDropManager();
        adapter = new HomeMenuSortAdapter(items, this);
        // The list shows the wrapped adapter so that drags go through dragManager before reaching
        // the adapter.
        list.setAdapter(dragManager.createWrappedAdapter(adapter));
        dragManager.attachRecyclerView(list);
        list.addOnItemTouchListener(new RecyclerTapListener(this, this));
        setContentView(list);
    }

    @Override
    public void onItemMoved(int from, int to) {
        // Adapter positions: the header is row 0.
        items.add(to - 1, items.remove(from - 1));
        moved = true;
    }

    @Override
    public void onItemTap(View view, int position) {
        // Row 0 is the header, and negative positions are not rows, so neither has an item to
        // tick.
        if (position < 1)
            return;
        Map<String, Object> item = items.get(position - 1);
        // A tap on the ticked item unticks it, and clearing every flag first keeps at most one
        // item ticked.
        boolean tick = !item.containsKey("autoLoad");
        for (Map<String, Object> other : items)
            other.remove("autoLoad");
        if (tick)
            item.put("autoLoad", Boolean.TRUE);
        // Unticking stores null, which matches no id when onCreate reads the setting back.
        prefs.edit().putString("autoLoad", tick ? (String) item.get("id") : null).apply();
        // The whole list is redrawn because one tap can change two rows: the old tick and the new
        // one.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        // Without a player there is no key to store under; moved stays set, so the next pause
        // tries again.
        if (moved && cmd != null) {
            ArrayList<Object> order = new ArrayList<>();
            for (Map<String, Object> item : items) {
                order.add(item.get("id"));
            }
            // The order is saved as a JSON array of ids in list order, such as ["a","b"], under a
            // key that is separate for each player.
            prefs.edit().putString(cmd.playerId + "_menu", JSON.toString(order.toArray())).apply();
            // apply() updates the in-memory preferences at once, so the rebuild started by this
            // broadcast already sees the new order.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.garmerex.android.squeezectrl.INIT_MENU")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_MENU_MANAGER"));
            moved = false;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        dragManager.release();
        super.onDestroy();
    }
}
