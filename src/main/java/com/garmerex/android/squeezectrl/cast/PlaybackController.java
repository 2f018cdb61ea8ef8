/*
 * Holds the server manager, preferences, shared PlayerState and local broadcast manager for
 * subclasses. It gives them two hooks that do nothing here: updatePlayback for each change and
 * release for shutdown. A subclass overrides only the hooks it needs, and the rest stay no-ops.
 */
package com.garmerex.android.squeezectrl.cast;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.ServerManager;

/**
 * Base of the outputs that follow the playback of the current player (WearCastManager). It holds
 * what they share; ServerManager calls updatePlayback on each change.
 */
public class PlaybackController {
    protected final ServerManager server;
    protected final SharedPreferences prefs;
    protected final PlayerState state;
    protected final LocalBroadcastManager broadcastManager;

    public PlaybackController(ServerManager server, SharedPreferences prefs, PlayerState state,
                              LocalBroadcastManager broadcastManager) {
        this.server = server;
        this.prefs = prefs;
        this.state = state;
        this.broadcastManager = broadcastManager;
    }

    /**
     * An intent for the player app, which may not have run yet.
     */
    public static Intent newPlayerIntent(String action) {
        // FLAG_INCLUDE_STOPPED_PACKAGES lets a broadcast of this intent reach an app that is in
        // the stopped state, which by default it would skip.
        return new Intent(action).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    public void updatePlayback(boolean powering, boolean playing, boolean progressOnly) {
    }

    public void release() {
    }
}
