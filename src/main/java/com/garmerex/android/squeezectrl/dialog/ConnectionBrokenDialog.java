/*
 * A non-cancellable alert showing the message, with one Disconnect button. The message is kept in
 * the arguments so it survives recreation, and the same text goes back in the broadcast so the
 * receiver can show it. Any other way of closing the dialog is up to the code that showed it.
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

import com.garmerex.android.squeezectrl.R;

/**
 * Stays up while the connection is broken; MainActivityBase dismisses it when the server
 * connects again. Disconnect sends CONNECTION_BROKEN_DISMISS with the message, which disconnects
 * and shows the message as an error.
 */
public class ConnectionBrokenDialog extends DialogFragment {

    public ConnectionBrokenDialog() {
        // Set in the constructor so it applies to every instance, including those the framework
        // recreates through this no-argument constructor; back and outside taps then do nothing.
        setCancelable(false);
    }

    public static ConnectionBrokenDialog newInstance(String msg) {
        ConnectionBrokenDialog dialog = new ConnectionBrokenDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final String msg = requireArguments().getString("msg");
        return new AlertDialog.Builder(context)
                .setMessage(msg)
                .setNegativeButton(R.string.menu_disconnect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes the dialog, as alert buttons do, and the broadcast
                        // carries msg, which is null if none was given.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.CONNECTION_BROKEN_DISMISS")
                                        .putExtra("msg", msg));
                    }
                })
                .create();
    }
}
