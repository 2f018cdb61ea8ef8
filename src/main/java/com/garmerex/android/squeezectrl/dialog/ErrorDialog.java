/*
 * Shows one error message with OK and "Don't show again" buttons. Each button broadcasts
 * ErrorDialog.CLOSE with the tag stored in the arguments and a hide flag: false for OK, true for
 * the other. Closing it any other way sends nothing.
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
 * Shows an error text. Closing it sends "ErrorDialog.CLOSE" with the dialog's tag; "Don't show
 * again" sets hide, which makes MainActivityBase keep that tag out of later error dialogs.
 */
public class ErrorDialog extends DialogFragment {

    /**
     * The relay flags are taken as the callers give them; nothing in the app says what a relay
     * button would do, so none is shown.
     */
    public static ErrorDialog newInstance(String text, String tag, boolean sendRelayBtn,
                                          boolean wsRelayBtn) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("tag", tag);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        // Read once here and captured by both listeners, so both broadcasts carry the same tag.
        final String tag = requireArguments().getString("tag");
        return new AlertDialog.Builder(context)
                .setMessage(requireArguments().getString("text"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No category is added, so any receiver filtering for the plain action
                        // gets it.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("ErrorDialog.CLOSE").putExtra("hide", false).putExtra("tag", tag));
                    }
                })
                .setNeutralButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("ErrorDialog.CLOSE").putExtra("hide", true).putExtra("tag", tag));
                    }
                })
                .create();
    }
}
