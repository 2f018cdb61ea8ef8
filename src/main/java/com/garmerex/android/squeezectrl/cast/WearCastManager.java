package com.garmerex.android.squeezectrl.cast;

import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.ServerManager;
import com.google.android.gms.wearable.Wearable;

/**
 * Adds wear and cast output on top of the base playback controller, sharing the same prefs, player
 * state and broadcast manager.
 */
public final class WearCastManager extends PlaybackController {
    public final WearHelper wearManager;
    private final CastHelper castHelper;

    public WearCastManager(final ServerManager idm, final SharedPreferences prefs, final PlayerState mi,
                    LocalBroadcastManager broadcastManager) {
        super(idm, prefs, mi, broadcastManager);
        wearManager = new WearHelper(idm, prefs, mi, broadcastManager);
        castHelper = new CastHelper(idm, prefs, mi, broadcastManager);
    }

    @Override
    public void release() {
        super.release();
        final WearHelper wear = wearManager;
        // The receivers are unregistered before teardown so that no later broadcast can start a
        // new session on a released manager.
        wear.broadcastManager.unregisterReceiver(wear.receiver);
        wear.active = false;
        Wearable.CapabilityApi.removeCapabilityListener(wear.apiClient, wear, "squeezectrl_wear");
        wear.teardown();
        if (wear.apiClient.isConnected()) {
            wear.apiClient.disconnect();
        }
        final CastHelper helper = castHelper;
        helper.broadcastManager.unregisterReceiver(helper.receiver);
        helper.teardown();
    }

    @Override
    public void updatePlayback(final boolean powering, final boolean playing, final boolean progressOnly) {
        super.updatePlayback(powering, playing, progressOnly);
        if(!progressOnly) {
            wearManager.sendPlaybackState(powering, playing);
        }
        // Progress-only updates reach the cast receiver only when castShowProgress is on (default
        // true), because only then does the status carry currTime and totalTime.
        if(prefs.getBoolean("castShowProgress", true) || !progressOnly) {
            castHelper.sendStatus();
        }
    }
}
