/*
 * Supplies only the arguments, built through ConnectErrorDialog's args helper with the given
 * category and a fixed message; ConnectErrorDialog provides all the buttons and their behavior.
 */
package com.garmerex.android.squeezectrl.dialog;

/**
 * Shown when no server is found; it offers the same Retry and "Select server" as a failed
 * connect.
 */
public class NoServerDialog extends ConnectErrorDialog {

    public static NoServerDialog newInstance(String category) {
        NoServerDialog dialog = new NoServerDialog();
        dialog.setArguments(args(category, -1, "No music server was found."));
        return dialog;
    }
}
