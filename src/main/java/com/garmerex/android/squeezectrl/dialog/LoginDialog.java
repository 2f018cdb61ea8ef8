/*
 * Builds a login form of two fields from the bundle it is given, prefilled with the last user name
 * and showing the last failure message. OK broadcasts what was typed; Cancel sends nothing.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks for the server's user name and password. loginInfo (ServerManager.getLoginInfo) holds
 * "username", the one last used, and "message", why the last login failed (a wrong password);
 * either may be absent. OK sends LoginDialog.POSITIVE_RETURN {username, password} to the server
 * manager, which connects with them.
 */
public class LoginDialog extends DialogFragment {

    public static LoginDialog newInstance(Bundle loginInfo) {
        LoginDialog dialog = new LoginDialog();
        // The given bundle itself becomes the arguments, not a copy, so its "username" and
        // "message" keys are what onCreateDialog reads.
        dialog.setArguments(loginInfo);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        Bundle args = requireArguments();
        final EditText user = new EditText(context);
        user.setHint("User name");
        user.setSingleLine();
        // A missing username leaves the field empty.
        user.setText(args.getString("username"));
        // The password is never prefilled and never stored in the arguments.
        final EditText password = new EditText(context);
        password.setHint("Password");
        // The password variation takes effect only together with the text class, hence both flags;
        // together they mask the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(user);
        fields.addView(password);
        return new AlertDialog.Builder(context)
                .setTitle("Server login")
                .setMessage(args.getString("message"))
                .setView(fields)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fixed category routes this to the server manager rather than to a
                        // caller-given callback id. Both texts are sent as typed, even when empty.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.dialog.LoginDialog.POSITIVE_RETURN")
                                        .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                                        .putExtra("username", user.getText().toString())
                                        .putExtra("password", password.getText().toString()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
