/*
 * newInstance puts the title resource, message, callback id, type and optional extras into the
 * arguments, and onCreateDialog shows them with OK and Cancel. send builds the answer as a local
 * broadcast, so the asker, even after being recreated, picks it up with a receiver filtered on its
 * callbackId category. The type lets one receiver tell several questions apart. Back or a tap
 * outside closes the dialog without sending anything.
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

/**
 * Yes/no question. The answer goes out as ConfirmDialogFragment.POSITIVE_RETURN or
 * NEGATIVE_RETURN with the callbackId as category, the type and the extras given.
 */
public class ConfirmDialog extends DialogFragment {

    public static ConfirmDialog newInstance(int titleRes, String message, String callbackId,
                                            int type, Bundle extras) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        // titleRes must be a valid string resource id, because setTitle(int) looks it up when the
        // dialog is built.
        args.putInt("titleRes", titleRes);
        args.putString("message", message);
        args.putString("callbackId", callbackId);
        args.putInt("type", type);
        args.putBundle("extras", extras);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final Bundle args = requireArguments();
        return new AlertDialog.Builder(context)
                .setTitle(args.getInt("titleRes"))
                .setMessage(args.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(context, args, "POSITIVE_RETURN");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(context, args, "NEGATIVE_RETURN");
                    }
                })
                .create();
    }

    private static void send(Context context, Bundle args, String result) {
        // For example, OK gives the action ending in ConfirmDialogFragment.POSITIVE_RETURN, with
        // callbackId as category and an int extra "type"; receivers must filter on that action
        // text.
        Intent intent = new Intent("com.garmerex.android.squeezectrl.dialog.ConfirmDialogFragment." + result)
                .addCategory(args.getString("callbackId"))
                .putExtra("type", args.getInt("type"));
        // The caller's extras are added after "type", so an extra named "type" among them replaces
        // it.
        if (args.getBundle("extras") != null) {
            intent.putExtras(args.getBundle("extras"));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
