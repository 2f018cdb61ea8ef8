/*
 * Builds an alert with the app name as title and a fixed description followed by
 * SqueezeCtrl.appVersionCode; OK only closes it. Everything is built in onCreateDialog from no
 * arguments, so recreation gives the same dialog.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;

/**
 * The app's name and version.
 */
public class AboutDialog extends DialogFragment {

    public static AboutDialog newInstance() {
        return new AboutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached when the dialog is built.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage("Remote control for a music server and its players.\nVersion "
                        + SqueezeCtrl.appVersionCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
