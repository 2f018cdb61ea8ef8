/*
 * Reuses WelcomeDialog's dialog, which can't be cancelled, and swaps only its message for one
 * naming the current version code.
 */
package com.garmerex.android.squeezectrl.dialog;

import com.garmerex.android.squeezectrl.SqueezeCtrl;

/**
 * Shown once after an upgrade; like the welcome dialog, its OK sends INIT_APP.
 */
public class NewFeaturesDialog extends WelcomeDialog {

    public static NewFeaturesDialog newInstance() {
        return new NewFeaturesDialog();
    }

    @Override
    String getMessage() {
        // The version code is read each time the dialog is built.
        return "The app has been updated to version " + SqueezeCtrl.appVersionCode
                + ". See Help for how to use it.";
    }
}
