/*
 * Runs a server settings panel in which two switches pick the local and MySB sources, a spinner
 * lists servers, and every choice is saved to preferences. connect() binds to the ServerManager
 * service, and most actions are skipped until onServiceConnected stores the manager and sets
 * bound. If a switch or the selected server changes while connected, serverChangePending is set
 * and the server is disconnected. The later SERVER_DISCONNECT broadcast then reconnects it once.
 * DISCOVERY_SUCCESS broadcasts rebuild the spinner through populateServers().
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.garmerex.android.preference.PreferenceHelper;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.ArrayList;
import java.util.Arrays;

public final class ServerOptionsHelper extends BroadcastReceiver implements ServiceConnection, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
    ServerManager server;

    /**
     * Runs parallel to serverAdapter by position, so spinner entry i is serverInfos.get(i).
     * populateServers fills both in the same order and onItemSelected relies on that.
     */
    private ArrayList<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
    /**
     * Both switches stay null when the view lacks that id or the view is not a Switch, so every
     * use checks for null.
     */
    private Switch mySbSwitch = null;
    private Switch localSwitch = null;
    private SharedPreferences prefs;
    private Context context;
    private ArrayAdapter<String> serverAdapter;
    private Spinner serverSpinner;
    /**
     * Set only in onServiceConnected and cleared by disconnect and onServiceDisconnected. server
     * keeps its old reference after unbinding, so checks test bound as well.
     */
    private boolean bound = false;
    /**
     * Marks that this helper started the current disconnect, so only that disconnect is followed
     * by a reconnect in onReceive.
     */
    private boolean serverChangePending = false;

    /**
     * The view must contain server_spinner and server_chooser, because both results are used
     * without a null check.
     */
    public ServerOptionsHelper(Context context, View view) {
        this.context = context;
        prefs = PreferenceHelper.getPreferences(context);

        View v = view.findViewById(R.id.use_local);
        if (v instanceof Switch) {
            localSwitch = (Switch) v;
            localSwitch.setOnCheckedChangeListener(this);
        }
        v = view.findViewById(R.id.use_mysb);
        if (v instanceof Switch) {
            mySbSwitch = (Switch) v;
            mySbSwitch.setOnCheckedChangeListener(this);
        }

        serverAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item);
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        serverSpinner = (Spinner) view.findViewById(R.id.server_spinner);
        serverSpinner.setAdapter(serverAdapter);

        v = view.findViewById(R.id.server_chooser);
        // Tapping the chooser row opens the spinner's dropdown.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                serverSpinner.performClick();
            }
        });
    }

    public final boolean isConnected() {
        return bound && server != null && ServerManager.isConnected();
    }

    public final void connect() {
        if (!bound) {
            Intent intent = new Intent(context, ServerManager.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public final void disconnect() {
        bound = false;
        try {
            // unbindService throws when the connection is not bound, so the exception is swallowed
            // and disconnect can be called twice or before connect.
            context.unbindService(this);
        } catch (Exception ignored) { }
    }

    /**
     * Each restored value equals the stored preference, so onCheckedChanged returns early:
     * restoring writes nothing and causes no disconnect.
     */
    public final void restoreSwitches() {
        if (localSwitch != null)
            localSwitch.setChecked(prefs.getBoolean("useLocal", true));
        if (mySbSwitch != null)
            mySbSwitch.setChecked(prefs.getBoolean("useMySB", false));
    }

    public final void refreshServerState() {
        if (!bound || server == null || ServerManager.isConnected())
            return;

        server.connect();
    }

    public final void refreshServer() {
        if (bound && server != null)
            server.refresh();
    }

    public final synchronized void populateServers() {
        int defaultServer = -1;
        ServerInfo info;

        // Detached while the adapter is cleared and refilled, so rebuilding does not pick a new
        // current server.
        serverSpinner.setOnItemSelectedListener(null);
        serverAdapter.clear();
        serverInfos.clear();

        for (ServerInfo serverInfo : ServerManager.discoveredServers) {
            // The current server's index is the adapter count before it is added.
            if (ServerManager.isCurrentServer(serverInfo))
                defaultServer = serverAdapter.getCount();
            serverAdapter.add(serverInfo.name);
            serverInfos.add(serverInfo);
        }
        if (ServerManager.configuredServers != null) {
            // selectedServer is an index into configuredServers, set last, so it wins over a
            // discovered match. With 2 discovered servers and selectedServer 1, defaultServer
            // becomes 3.
            final int selectedServer = prefs.getInt("selectedServer", -1);
            int count = ServerManager.configuredServers.length;
            for (int i = 0; i < count; i++) {
                info = ServerManager.configuredServers[i];
                if (i == selectedServer)
                    defaultServer = serverAdapter.getCount();
                serverAdapter.add(info.name);
                serverInfos.add(info);
            }
        }

        serverAdapter.notifyDataSetChanged();
        // Applied at once (animate false), the first entry when the current server is not listed,
        // so no later layout pass reports a selection to the listener set below.
        serverSpinner.setSelection(Math.max(defaultServer, 0), false);
        serverSpinner.setOnItemSelectedListener(this);
    }

    // CompoundButton.OnCheckedChangeListener

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final SharedPreferences.Editor editor = prefs.edit();

        // Turning one source off checks the other switch, so at least one stays on. That re-enters
        // this method for the other switch, which saves with its own editor.
        switch (buttonView.getId()) {
            case R.id.use_local:
                // Leaves when the value already matches the stored one, which makes
                // restoreSwitches a no-op.
                if (isChecked == prefs.getBoolean("useLocal", true))
                    return;
                editor.putBoolean("useLocal", isChecked);
                if (mySbSwitch != null && !isChecked)
                    mySbSwitch.setChecked(true);
                break;
            case R.id.use_mysb:
                if (isChecked == prefs.getBoolean("useMySB", false))
                    return;
                editor.putBoolean("useMySB", isChecked);
                if (localSwitch != null && !isChecked)
                    localSwitch.setChecked(true);
                break;
        }

        editor.apply();

        // The reconnect happens later, when the SERVER_DISCONNECT broadcast arrives.
        if (isConnected()) {
            serverChangePending = true;
            server.disconnect();
        }
    }

    // AdapterView.OnItemSelectedListener

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= serverInfos.size())
            return;

        ServerInfo info = serverInfos.get(position);
        // Selecting the server already in use changes nothing and does not reconnect.
        if (ServerManager.isCurrentServer(info))
            return;

        ServerManager.setCurrentServer(context, info);
        SharedPreferences.Editor editor = prefs.edit();
        // Configured entries store their index in configuredServers, read back by populateServers.
        // Discovered entries store -1.
        editor.putInt("selectedServer", info.configured ? Arrays.asList(ServerManager.configuredServers).indexOf(info) : -1);
        editor.putString("lastServerInfo", JSON.toString(info)).apply();
        // The reconnect is only forced while the local source is enabled.
        if (isConnected() && prefs.getBoolean("useLocal", true)) {
            serverChangePending = true;
            server.disconnect();
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) { }

    // BroadcastReceiver

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        boolean doPopulate = false;
        switch (action) {
            case "com.garmerex.android.squeezectrl.SERVER_DISCONNECT":
                // The flag is cleared on every disconnect, so a disconnect this helper did not
                // start never triggers a reconnect.
                if (serverChangePending)
                    server.connect(null, null);
                serverChangePending = false;
                break;
            case "com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS":
                doPopulate = true;
                break;
        }

        if (doPopulate) {
            populateServers();
        }
    }

    // ServiceConnection

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast only works for a binder from ServerManager in the same process.
        server = ((ServerManager.LocalBinder) service).getServerManager();
        bound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.e("ServerOptionsHelper", "onServiceDisconnected");
        // The stale server reference stays, but bound false makes every method skip it.
        bound = false;
    }
}
