/*
 * Uses the framework android.app DialogFragment and AlertDialog rather than the androidx ones, so
 * it must be shown through a framework FragmentManager. OK starts the system activity with the
 * list of battery optimisation exemptions, and Cancel does nothing. The prompt has no arguments or
 * state, so recreation builds the same dialog.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks to exempt the app from battery optimisation, so it can stay connected in the background;
 * OK opens the system list of exemptions. A framework DialogFragment: SqueezeUtils shows it
 * through Activity.getFragmentManager().
 */
public class BatteryOptimizeDialog extends android.app.DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The activity is captured when the dialog is built, and the click listener starts the
        // settings screen from it later.
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity)
                .setMessage("To stay connected in the background, the app must be left out of "
                        + "battery optimisation. Open the battery optimisation settings?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no activity handles the action, startActivity throws
                        // ActivityNotFoundException; it is caught, so the tap just closes the
                        // dialog.
                        try {
                            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
