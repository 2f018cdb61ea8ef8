/*
 * Shows the given error text or, when it is empty, a string resource, with Retry, Select server
 * and Cancel. Retry and a server choice both go out as local broadcasts tagged with the caller's
 * category, so only the receiver that opened the dialog acts on them. Cancel sends nothing. Select
 * server opens a second list built from ServerManager's static server lists as they are at that
 * moment.
 */
package com.garmerex.android.squeezectrl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.ServerInfo;
import com.garmerex.android.squeezectrl.ServerManager;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells that connecting failed. Retry sends RETRY; "Select server" lists the discovered and the
 * stored servers and sends SELECT_SERVER with the chosen one as JSON (serverJS). Both carry the
 * caller's category, and MainActivityBase connects on either.
 */
public class ConnectErrorDialog extends DialogFragment {

    public static ConnectErrorDialog newInstance(String category, int serverType, String msg) {
        ConnectErrorDialog dialog = new ConnectErrorDialog();
        dialog.setArguments(args(category, serverType, msg));
        return dialog;
    }

    /**
     * Puts category, serverType and msg into one argument Bundle.
     */
    static Bundle args(String category, int serverType, String msg) {
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putInt("serverType", serverType);
        args.putString("msg", msg);
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final String category = requireArguments().getString("category");
        final String msg = requireArguments().getString("msg");
        return new AlertDialog.Builder(context)
                .setMessage(TextUtils.isEmpty(msg) ? context.getString(R.string.cannnot_connect_check_settings) : msg)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss(); // its removal is queued before the retry, so an error that comes back at once shows again
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.RETRY")
                                        .addCategory(category));
                    }
                })
                .setNeutralButton("Select server", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectServer(context, category);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static void selectServer(final Context context, final String category) {
        final List<ServerInfo> servers = new ArrayList<>();
        // Discovered servers come first, then configured ones. For example, two discovered and one
        // configured give rows 0-1 for discovered and row 2 for configured; a server in both lists
        // appears twice.
        for (ServerInfo info : ServerManager.discoveredServers) {
            servers.add(info);
        }
        // configuredServers is checked for null, while discoveredServers is iterated directly and
        // so must not be null.
        if (ServerManager.configuredServers != null) {
            servers.addAll(Arrays.asList(ServerManager.configuredServers));
        }
        String[] names = new String[servers.size()];
        for (int i = 0; i < names.length; i++) {
            // Rows show only the name, so two servers with the same name look alike but still map
            // to separate entries by position.
            names[i] = servers.get(i).name;
        }
        // show() is called on the builder directly, so this list is not a fragment and is not
        // rebuilt after recreation.
        new AlertDialog.Builder(context)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // servers is the snapshot that built names, so which picks the server that
                        // was shown. It is turned into JSON with Jetty so the whole ServerInfo
                        // fits in one String extra.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.garmerex.android.squeezectrl.dialog.ConnectErrorDialog.SELECT_SERVER")
                                        .addCategory(category)
                                        .putExtra("serverJS", JSON.toString(servers.get(which))));
                    }
                })
                .show();
    }
}
