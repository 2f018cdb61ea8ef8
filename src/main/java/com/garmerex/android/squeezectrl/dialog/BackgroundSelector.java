/*
 * The caller's initial choice and darkening arrive as arguments, and the dialog keeps working
 * copies in fields. Every change is broadcast so the receiver can preview it live. OK sends the
 * final pair; Cancel, back or a tap outside send NEGATIVE_RETURN so the receiver can undo the
 * preview. All broadcasts go through send, which adds the action prefix, the category and
 * playerId.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.SqueezeCtrl;

/**
 * Picks a background (an index into SqueezeCtrl.backgrounds; -1 = the default, offered for a
 * player) and its darkening (0-100 %) for "default" or a player id. Each change is previewed
 * through BG_CHANGE / BG_DARKEN; OK stores it (POSITIVE_RETURN), Cancel or back drops it
 * (NEGATIVE_RETURN). BackgroundHelper receives them all, with the id as "playerId".
 */
public class BackgroundSelector extends DialogFragment {

    /**
     * Current background index, sent in BG_CHANGE and POSITIVE_RETURN; reset from the arguments
     * each time the dialog is built.
     */
    private int choice;
    /**
     * Current darkening, within the seek bar's 0-100 range; sent along with choice.
     */
    private int darken;

    public static BackgroundSelector newInstance(String title, String key, int choice, int darken) {
        BackgroundSelector dialog = new BackgroundSelector();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("key", key);
        args.putInt("choice", choice);
        args.putInt("darken", darken);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * setAction modifies the intent passed in, so each caller hands over a fresh Intent holding
     * only its own extras.
     */
    private void send(String action, Intent extras) {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(extras
                .setAction("com.garmerex.android.squeezectrl.dialog.BackgroundSelector." + action)
                .addCategory("com.garmerex.android.squeezectrl.dialog.BackgroundSelector.BACKGROUND_SELECTOR")
                .putExtra("playerId", requireArguments().getString("key")));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // The fields are reloaded from the arguments here, so after recreation the dialog restarts
        // from the caller's values, not from the last preview.
        choice = requireArguments().getInt("choice");
        darken = requireArguments().getInt("darken");
        // Entry 0 of SqueezeCtrl.backgrounds is a custom file, which this list doesn't offer.
        int first = "default".equals(requireArguments().getString("key")) ? 1 : 0;
        final int[] choices = new int[SqueezeCtrl.backgrounds.length - first];
        String[] names = new String[choices.length];
        // If the given choice matches no row (for example 0, which is never offered), checked
        // stays -1 and no row starts selected.
        int checked = -1;
        for (int i = 0; i < choices.length; i++) {
            // For "default", row i is background i+1; for a player, row 0 is -1 and row i is
            // background i. For example, with 4 backgrounds, "default" lists 1, 2, 3 and a player
            // lists -1, 1, 2, 3.
            choices[i] = first == 1 ? i + 1 : (i == 0 ? -1 : i);
            names[i] = choices[i] < 0 ? "Default" : "Background " + choices[i];
            if (choices[i] == choice) {
                checked = i;
            }
        }
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(100);
        seekBar.setProgress(darken);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check means only user drags send previews, not changes made in
                // code.
                if (fromUser) {
                    darken = progress;
                    send("BG_DARKEN", new Intent().putExtra("amount", darken));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return new AlertDialog.Builder(context)
                .setTitle(requireArguments().getString("title"))
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A row tap only previews; the single-choice list stays open until OK or
                        // Cancel. BG_CHANGE also carries darken, so the receiver can redraw both
                        // at once.
                        choice = choices[which];
                        send("BG_CHANGE", new Intent().putExtra("choice", choice).putExtra("darken", darken));
                    }
                })
                .setView(seekBar)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send("POSITIVE_RETURN", new Intent().putExtra("background", choice).putExtra("darken", darken));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The Cancel button dismisses the dialog without going through onCancel,
                        // so it sends NEGATIVE_RETURN itself.
                        send("NEGATIVE_RETURN", new Intent());
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a tap outside ends here, so they revert the preview the same way as Cancel.
        send("NEGATIVE_RETURN", new Intent());
        super.onCancel(dialog);
    }
}
