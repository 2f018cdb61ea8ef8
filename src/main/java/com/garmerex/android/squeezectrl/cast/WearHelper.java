/*
 * When built, it registers for the server manager's disconnect and no-player broadcasts and starts
 * connecting a Google Play services client with the Wearable API. Once connected, it listens for
 * nodes that have the wear capability and keeps their ids in watches. sendPlaybackState turns
 * power, playing, track and artist into a UTF-8 JSON message and sends it to each watch on the
 * "/playback" path. The methods that touch watches are synchronized, so a capability update cannot
 * change the set while a send walks over it.
 */
package com.garmerex.android.squeezectrl.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.ServerManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.eclipse.jetty.util.ajax.JSON;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends the playback state of the current player to the watches that run the wear app (capability
 * "squeezectrl_wear"). When the server or player goes, the watches are told that nothing plays.
 */
public final class WearHelper implements Wearable.CapabilityListener, GoogleApiClient.ConnectionCallbacks {
    final LocalBroadcastManager broadcastManager;
    final GoogleApiClient apiClient;
    /**
     * Cleared on release, so that late callbacks start nothing.
     */
    boolean active = true;
    private final PlayerState state;
    private final Set<String> watches = new HashSet<>();

    /**
     * Runs for either action in the filter and always reports power off and not playing, with
     * whatever track and artist PlayerState still holds.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendPlaybackState(false, false);
        }
    };

    WearHelper(ServerManager server, SharedPreferences prefs, PlayerState state, LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
        this.state = state;
        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        filter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        broadcastManager.registerReceiver(receiver, filter);
        apiClient = new GoogleApiClient.Builder(server).addApi(Wearable.API, null).addConnectionCallbacks(this).build();
        // connect returns before the connection exists; the capability listener is added only
        // later, in onConnected.
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle hint) {
        if (active) {
            // The active check keeps a connection that completes after release from registering a
            // listener.
            Wearable.CapabilityApi.addCapabilityListener(apiClient, this, "squeezectrl_wear");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public synchronized void onCapabilityChanged(Set<String> nodes) {
        // Each callback replaces the whole set rather than merging into it; once active is false,
        // the set stays empty.
        watches.clear();
        if (active) {
            watches.addAll(nodes);
        }
    }

    final synchronized void sendPlaybackState(boolean powering, boolean playing) {
        // With release done, no known watch or a client that is not connected, the state is
        // dropped, not queued.
        if (!active || watches.isEmpty() || !apiClient.isConnected()) {
            return;
        }
        HashMap<String, Object> message = new HashMap<>();
        message.put("power", powering);
        message.put("playing", playing);
        message.put("track", state.track);
        message.put("artist", state.artist);
        // For example, power false, playing true, track "A" and artist "B" give a JSON object with
        // those four keys and values; the key order depends on the HashMap.
        byte[] data = JSON.toString(message).getBytes(StandardCharsets.UTF_8);
        // Every watch receives the same bytes, and the sends are not awaited.
        for (String watch : watches) {
            Wearable.MessageApi.sendMessage(apiClient, watch, "/playback", data);
        }
    }

    final synchronized void teardown() {
        // Only the known watches are dropped; active and the client are left as they are, so a
        // later capability callback can fill the set again while active is still true.
        watches.clear();
    }
}
