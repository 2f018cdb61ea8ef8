/*
 * A plain notice whose OK button has a null listener, so a tap only closes it. Nothing is
 * broadcast and no arguments are needed, so the default constructor is enough.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Shown for "launch player" when the companion player app is not installed.
 */
public class NoSBPlayerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage("The player app (com.garmerex.android.sbplayer) is not installed on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
