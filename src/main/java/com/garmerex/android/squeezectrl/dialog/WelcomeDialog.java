/*
 * Shows a single message with an OK button that broadcasts INIT_APP. getMessage is the one hook
 * subclasses override, as NewFeaturesDialog does, and onCreateDialog reads it each time the dialog
 * is built.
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
 * First-run greeting. Its OK sends INIT_APP, on which MainActivityBase clears the first-run flags
 * and restores the session; it can't be cancelled, as nothing else would.
 */
public class WelcomeDialog extends DialogFragment {

    /**
     * Set in the public no-argument constructor, which the fragment system also uses to recreate
     * the dialog, so a recreated dialog can't be cancelled either.
     */
    public WelcomeDialog() {
        setCancelable(false);
    }

    /**
     * Package-private, so only classes in this package can replace the text.
     */
    String getMessage() {
        return "Welcome! The app looks for your music server on this network and connects to it. "
                + "Server and display settings are in Preferences.";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(getMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No category is added, so the plain action reaches every receiver
                        // filtering for it.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.INIT_APP"));
                    }
                })
                .create();
    }
}
