/*
 * Builds a footer toolbar with a volume seek bar for MainActivity. Dragging sends INTERNAL_VOLUME
 * broadcasts, at most one per 300 ms, plus the final value on release. While resumed,
 * VOLUME_CHANGED broadcasts for the current player move the bar. onResume asks for the current
 * volume with REFRESH_VOLUME so the bar starts in sync.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class VolumeFooterFragment extends CastButtonFragment {
    private SeekBar volumeBar;
    /**
     * Time of the last volume broadcast in milliseconds. Each drag resets it in
     * onStartTrackingTouch.
     */
    private long lastSendTime = System.currentTimeMillis();

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // Events for players other than the current one are ignored.
            if (!intent.getBooleanExtra("isCurrentPlayer", false))
                return;
            int volume = intent.getIntExtra("value", 0);
            // Negative volumes are clamped to 0.
            if (volume < 0)
                volume = 0;
            if (volumeBar != null) {
                // maxVolume is optional. Without it the default -1 keeps the bar's current
                // maximum.
                int maxVolume = intent.getIntExtra("maxVolume", -1);
                if (maxVolume >= 0)
                    volumeBar.setMax(maxVolume);
                volumeBar.setProgress(volume);
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // A fragment with no host activity gets no view.
        if (activity == null)
            return null;

        footerToolbar = new Toolbar(activity);
        ((MainActivity) activity).setFooterToolbar(footerToolbar);
        footerToolbar.addView(inflater.inflate(R.layout.footer_simple, container, false));
        // Greater than KITKAT_WATCH means API 21 and up, where setElevation exists. The elevation
        // is 4 times SqueezeCtrl.density, so 8 px at a density of 2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            footerToolbar.setElevation(4 * SqueezeCtrl.density);
        footerToolbar.setContentInsetsAbsolute(0, 0);
        footerToolbar.setBackgroundResource(R.drawable.footer_bg);
        bindViews(footerToolbar);

        volumeBar = (SeekBar) footerToolbar.findViewById(R.id.footer_volume_bar);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by volumeReceiver is not sent back as a new volume.
                if (!fromUser)
                    return;
                // A touch at t=1000 sets lastSendTime to 700. An event at 1005 (305 ms) is sent
                // and lastSendTime becomes 1005. An event at 1200 (195 ms) is dropped, and one at
                // 1310 is sent.
                if (System.currentTimeMillis() - lastSendTime > 300L) {
                    lastSendTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUME")
                                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                                    .putExtra("value", progress)
                    );
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                // Set lastSendTime one interval backward so that the first event can get through
                lastSendTime = System.currentTimeMillis() - 300L;
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                // Release always sends the final position, so values the throttle dropped cannot
                // leave the server at an older volume.
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUME")
                                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                                .putExtra("value", seekBar.getProgress())
                );
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            // The search button is shown only when showSearch is true. Otherwise the layout's own
            // visibility stays.
            if (args.getBoolean("showSearch")) {
                View v = footerToolbar.findViewById(R.id.search_button);
                if (v != null)
                    v.setVisibility(View.VISIBLE);
            }
        }

        return footerToolbar;
    }

    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.VOLUME_CHANGED");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        // Removed again in onPause().
        broadcastManager.registerReceiver(volumeReceiver, filter);
        // Sent after registering, so the reply can reach volumeReceiver and fill in volume changes
        // missed while paused.
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_VOLUME").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));

    }

    @Override
    public final void onPause() {
        super.onPause();
        // Updates while paused are lost. The refresh request in onResume makes up for them.
        broadcastManager.unregisterReceiver(volumeReceiver);
    }

}
