/*
 * Lists display strings and, on a tap, broadcasts the tapped index with the values list and any
 * extras. Display strings and values are separate arrays matched by index, so callers must give
 * them in the same order.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * A list to pick one entry from. The pick goes out as SelectionDialog.ITEM_SELECT with the
 * callbackId as category, "value" = the index, "items" = the values list and the extras given.
 */
public class SelectionDialog extends DialogFragment {

    public static SelectionDialog newInstance(String callbackId, String title, String[] display,
                                              ArrayList<?> values, Bundle extras) {
        SelectionDialog dialog = new SelectionDialog();
        Bundle args = new Bundle();
        args.putString("callbackId", callbackId);
        args.putString("title", title);
        args.putStringArray("display", display);
        args.putSerializable("items", values);
        // Extras may be null; they are then left out of the broadcast.
        args.putBundle("extras", extras);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = requireArguments();
        return new AlertDialog.Builder(context)
                .setTitle(args.getString("title"))
                .setItems(args.getStringArray("display"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT")
                                .addCategory(args.getString("callbackId"));
                        // Extras go in first, so an extra named "value" or "items" is replaced by
                        // the pick.
                        if (args.getBundle("extras") != null) {
                            intent.putExtras(args.getBundle("extras"));
                        }
                        // The whole values list is sent, not the picked entry; receivers index it
                        // with "value".
                        intent.putExtra("value", which).putExtra("items", args.getSerializable("items"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .create();
    }
}
