/*
 * The static showDialog shows the warning only when the given manager holds no fragment tagged
 * "animator_disabled", so repeated calls do not stack copies. The dialog itself is a fixed message
 * whose OK button does nothing but close it.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Warns that animations are off in the system settings; the session is not restored until they
 * are on again.
 */
public class AnimatorDisabledDialog extends DialogFragment {

    public static void showDialog(FragmentManager fragmentManager) {
        // The same tag is used for the lookup and for show, which is what makes the check find an
        // earlier copy.
        if (fragmentManager.findFragmentByTag("animator_disabled") == null) {
            new AnimatorDisabledDialog().show(fragmentManager, "animator_disabled");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage("Animations are switched off in the system settings (animator duration "
                        + "scale). The app needs them: switch them on and start it again.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
