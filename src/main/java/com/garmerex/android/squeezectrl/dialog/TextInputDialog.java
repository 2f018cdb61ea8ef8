/*
 * Shows a one-line text field prefilled from the arguments and broadcasts the typed text on OK.
 * The item and action given to newInstance go along with it, so the receiver can build the
 * command. Cancel sends nothing.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Asks for a line of text. OK sends TextInputDialog.POSITIVE_RETURN with the callbackId as
 * category and "value", plus "item" and "action" when given (InputDialog.processExtras fills in
 * a missing action from the item).
 */
public class TextInputDialog extends DialogFragment {

    public static TextInputDialog newInstance(String callbackId, String title, String message,
                                              String initialText, HashMap<String, Object> item,
                                              HashMap<String, Object> action) {
        TextInputDialog dialog = new TextInputDialog();
        Bundle args = new Bundle();
        args.putString("callbackId", callbackId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("initialText", initialText);
        // Item and action may be null; they are then left out of the result.
        args.putSerializable("item", item);
        args.putSerializable("action", action);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = requireArguments();
        final EditText input = new EditText(context);
        // A single-line field, so Enter can't put a line break into the value.
        input.setSingleLine();
        // A null initial text leaves the field empty.
        input.setText(args.getString("initialText"));
        return new AlertDialog.Builder(context)
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("com.garmerex.android.squeezectrl.dialog.TextInputDialog.POSITIVE_RETURN")
                                .addCategory(args.getString("callbackId"))
                                .putExtra("value", input.getText().toString());
                        if (args.getSerializable("item") != null) {
                            intent.putExtra("item", args.getSerializable("item"));
                        }
                        // A null action is left out, so the receiver's bundle has no "action" key
                        // and processExtras falls back to the item's go or do action.
                        if (args.getSerializable("action") != null) {
                            intent.putExtra("action", args.getSerializable("action"));
                        }
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
