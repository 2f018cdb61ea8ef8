/*
 * Builds its view in code: a padded frame with a centred bar 250dp wide. While resumed, it listens
 * for volume events and, right after registering, asks for a refresh so the bar starts with the
 * current value. Only user drags send a new volume. Touching the bar stops the auto-hide timer,
 * and letting go restarts it, so the popup does not close mid-drag.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Volume popup (fragment volume_popup of the main layouts), shown by LayoutHelper.showVolumeBox
 * while the volume is changed with the keys. Its bar follows VOLUME_CHANGED of the current player
 * and a drag sends INTERNAL_VOLUME, like the footer's volume bar.
 */
public class VolumeBox extends AutoHideFragment implements SeekBar.OnSeekBarChangeListener {
    private FrameLayout rootView;
    private SeekBar volumeBar;

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing flag counts as false, so only events for the current player move the bar.
            if (!intent.getBooleanExtra("isCurrentPlayer", false))
                return;
            // The -1 default keeps the old maximum when the extra is absent; 0 is still applied.
            int maxVolume = intent.getIntExtra("maxVolume", -1);
            if (maxVolume >= 0)
                volumeBar.setMax(maxVolume);
            // Negative or missing values show as 0. Because this is not a user change,
            // onProgressChanged does not echo it back.
            volumeBar.setProgress(Math.max(intent.getIntExtra("value", 0), 0));
        }
    };

    @Override
    protected final int getAnimatorRes() {
        return R.animator.popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(inflater.getContext());
        // 16dp in pixels; at density 2 it is 32.
        int pad = (int) (16 * SqueezeCtrl.density);
        rootView.setPadding(pad, pad, pad, pad);
        volumeBar = new SeekBar(inflater.getContext());
        volumeBar.setOnSeekBarChangeListener(this);
        rootView.addView(volumeBar, new FrameLayout.LayoutParams((int) (250 * SqueezeCtrl.density),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView exists here because onCreateView has run; the popup hides 2000 ms after it is
        // shown or reset.
        setTargetView(rootView);
        setAutoHideDelay(2000);
    }

    public final void setBackground(Drawable bg) {
        // Before onCreateView there is no view, and the call is ignored.
        if (rootView != null) {
            rootView.setBackground(bg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.VOLUME_CHANGED");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        // Registered before the refresh request, so the reply can reach the bar.
        broadcastManager.registerReceiver(volumeReceiver, filter);
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_VOLUME")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
    }

    @Override
    public void onPause() {
        // Unregistered before the parent pauses, which mirrors onResume.
        broadcastManager.unregisterReceiver(volumeReceiver);
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags are sent, so values set from VOLUME_CHANGED never loop back to the server.
        if (fromUser) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUME")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                    .putExtra("value", progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        cancelAutoHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        resetAutoHide();
    }
}
