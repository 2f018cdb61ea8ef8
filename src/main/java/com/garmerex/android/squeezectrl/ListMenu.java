/*
 * Shows menu rows in an inflated ListView through a SimpleAdapter over the inherited items list,
 * and caps the list's height when the rows would not fit. setup must run before clear or setItems,
 * because both notify the adapter that setup creates. setItems measures the parent in dp and
 * passes that height on to setItemsWithHeight.
 */
package com.garmerex.android.squeezectrl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListMenu extends MenuItemList {
    ListView listView;
    private View parentView;
    private SimpleAdapter adapter;

    public ListMenu(LayoutInflater inflater, ViewGroup parent, boolean addToParent) {
        this.parentView = parent;
        listView = (ListView) inflater.inflate(R.layout.content_header_menu, parent, false);
        if (addToParent) {
            parent.addView(listView);
        }
    }

    @Override
    public void clear() {
        super.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setup(Context context, AdapterView.OnItemClickListener clickListener) {
        // The adapter reads the same items list that the base class fills, so notifying it is
        // enough after that list changes; each row's "text" value is shown in R.id.text.
        adapter = new SimpleAdapter(context, items, R.layout.item, new String[]{"text"}, new int[]{R.id.text});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickListener);
    }

    public void setItemsWithHeight(ArrayList<? extends Map<String, Object>> values,
                                   int height, HashMap<String, Object> selectedItem) {
        super.setItems(values, selectedItem);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Each row is counted as 50 dp. Example: 10 rows give 500, which is more than a 230 dp
        // limit, so the height becomes 230 dp in pixels (460 at density 2). With 4 rows the total
        // is 200 and the list wraps its content. A height of zero or less always wraps.
        int fullHeight = items.size() * 50;
        params.height = height > 0 && fullHeight > height ?
                (int)(height * SqueezeCtrl.density + 0.5f) : ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(params);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setItems(ArrayList<? extends Map<String, Object>> values,
                         HashMap<String, Object> selectedItem) {
        // This is the parent's height minus its padding, in dp, or 230 dp when there is no parent.
        int height = parentView != null ? (int)((parentView.getHeight() - parentView.getPaddingTop() - parentView.getPaddingBottom()) / SqueezeCtrl.density) : 230;
        setItemsWithHeight(values, height, selectedItem);
    }
}
