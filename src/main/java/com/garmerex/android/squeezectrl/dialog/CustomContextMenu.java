/*
 * Shows a row's context menu from the item maps in its arguments and reports taps by local
 * broadcast. newInstance stores the callback id, title, row position and a copy of the items.
 * onCreateDialog reads them back and builds an adapter of the items' texts. setItems may swap the
 * list at any time: it updates the arguments and, once the dialog exists, the shown adapter. The
 * click handler reads the items field, so it always sees the latest list set.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Context menu of one list row: its items' "text" in a list. A tap on an item marked "dismiss"
 * (a placeholder such as "loading" or "cancel") only closes the menu; any other sends
 * CustomContextMenu.ITEM_SELECT {value: item index, itemPosition: the row given} with the
 * callbackId as category. The items can be replaced while it is shown.
 */
public class CustomContextMenu extends DialogFragment {

    /**
     * Current items, kept in step with the "items" argument and with the adapter's rows, index for
     * index.
     */
    private ArrayList<Map<String, ?>> items;
    /**
     * Null until onCreateDialog runs; until then setItems only updates the arguments.
     */
    private ArrayAdapter<String> adapter;

    public static CustomContextMenu newInstance(String callbackId, String title,
                                                List<? extends Map<String, ?>> items, int itemPosition) {
        CustomContextMenu menu = new CustomContextMenu();
        Bundle args = new Bundle();
        args.putString("callbackId", callbackId);
        args.putString("title", title);
        args.putInt("itemPosition", itemPosition);
        // Copied into an ArrayList, so the bundle holds a serializable list whatever list type the
        // caller passed.
        args.putSerializable("items", new ArrayList<Map<String, ?>>(items));
        menu.setArguments(args);
        return menu;
    }

    public void setItems(List<? extends Map<String, ?>> newItems) {
        items = new ArrayList<Map<String, ?>>(newItems);
        // Writing the arguments too means a dialog rebuilt from them later shows this list, not
        // the first one.
        requireArguments().putSerializable("items", items);
        if (adapter != null) {
            // The adapter is cleared and refilled rather than replaced, so the shown list updates
            // in place.
            adapter.clear();
            adapter.addAll(texts(items));
        }
    }

    /**
     * A load that ended without items closes the menu.
     */
    public void setLoadState(boolean loading, boolean hasItems) {
        if (!loading && !hasItems) {
            // Allowing state loss lets this close the menu even after the activity has saved its
            // state.
            dismissAllowingStateLoss();
        }
    }

    private static List<String> texts(List<Map<String, ?>> items) {
        List<String> texts = new ArrayList<>();
        for (Map<String, ?> item : items) {
            // An item with no "text" shows as "null".
            texts.add(String.valueOf(item.get("text")));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = requireArguments();
        // The field is set here from the arguments, so it is valid before any click can arrive.
        items = (ArrayList<Map<String, ?>>) args.getSerializable("items");
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, texts(items));
        return new AlertDialog.Builder(context)
                .setTitle(args.getString("title"))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A missing or non-boolean "dismiss" counts as false, so such items
                        // broadcast; the list dialog closes on every tap either way.
                        if (SqueezeUtils.asBoolean(items.get(which).get("dismiss"), false)) {
                            return;
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.dialog.CustomContextMenu.ITEM_SELECT")
                                        .addCategory(args.getString("callbackId"))
                                        .putExtra("value", which)
                                        .putExtra("itemPosition", args.getInt("itemPosition")));
                    }
                })
                .create();
    }
}
