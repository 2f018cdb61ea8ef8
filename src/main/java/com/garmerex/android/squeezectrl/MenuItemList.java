/*
 * Holds menu rows as maps, plus the row marked as selected; setup does nothing here and is there
 * for subclasses to attach a view.
 */
package com.garmerex.android.squeezectrl;

import android.content.Context;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MenuItemList {
    protected ArrayList<Map<String, Object>> items = new ArrayList<>();
    protected HashMap<String, Object> selected = null;

    public void setup(Context context, AdapterView.OnItemClickListener clickListener) {
    }

    public void clear() {
        items.clear();
    }

    public void setItems(ArrayList<? extends Map<String, Object>> values,
                         HashMap<String, Object> selectedItem) {
        items.clear();
        // The rows are copied into the existing list instead of replacing it, so an adapter
        // holding this list sees the change.
        items.addAll(values);
        selected = selectedItem;
    }

    public final HashMap<String, Object> getItem(int position) {
        // Each row must be a HashMap, or this cast throws.
        return (HashMap<String, Object>) items.get(position);
    }

    public final ArrayList<Map<String, Object>> getItems() {
        // Returns the live list itself, so changes to it reach the adapter.
        return items;
    }

    public final HashMap<String, Object> getSelected() {
        return selected;
    }

    public final int getCount() {
        return items != null ? items.size() : 0;
    }
}
