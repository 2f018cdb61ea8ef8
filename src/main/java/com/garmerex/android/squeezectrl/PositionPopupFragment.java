/*
 * Shows the playback position in a popup that hides itself after a delay. It listens for local
 * broadcasts from the server manager and updates the time labels and bar from them. A player
 * status decides whether the draggable SeekBar or a read-only ProgressBar is shown, and currentBar
 * then points at it. While the fragment is resumed, each position change is formatted as elapsed
 * and remaining minutes and seconds. User drags are sent back as position broadcasts, throttled to
 * one every 300 ms, plus a final one when the touch ends.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PositionPopupFragment extends AutoHideFragment implements SeekBar.OnSeekBarChangeListener {

    private LocalBroadcastManager localBroadcastManager;
    private IntentFilter statusFilter;
    private View positionBox;
    private TextView currentTimeView;
    private TextView remainingTimeView;
    private SeekBar seekBar;
    private ProgressBar progressBar;
    /**
     * Whichever bar is visible: the seek bar when the player allows seeking, otherwise the
     * progress bar. Position updates are written to it.
     */
    private ProgressBar currentBar;
    /**
     * Set in onPause and cleared in onResume; while set, position updates are ignored.
     */
    private boolean paused = false;
    /**
     * Time of the last position broadcast sent during a drag, used to throttle them.
     */
    private long lastSeekTime = System.currentTimeMillis();

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "com.garmerex.android.squeezectrl.PLAYER_STATUS":
                        // When the extra is missing, seeking is treated as not allowed and the
                        // read-only bar is shown.
                        if (intent.getBooleanExtra("canSeek", false)) {
                            seekBar.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            currentBar = seekBar;
                        } else {
                            seekBar.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            currentBar = progressBar;
                        }
                        break;

                    case "com.garmerex.android.squeezectrl.POSITION_CHANGED":
                        if (!paused) {
                            // The duration is scaled by 1000 into the same unit as the "value"
                            // extra, so the two can be compared and subtracted.
                            long duration = Math.round(PlaylistManager.getDuration() * 1000);
                            long currentSec, remainingSec;
                            long currentValue = intent.getLongExtra("value", -1);
                            String currentTime, remainingTime;
                            // Bar maximum in whole seconds, e.g. a duration of 185000 gives 185.
                            int max = Math.round(duration / 1000);
                            int progress;

                            currentTime = "";
                            remainingTime = "";
                            progress = 0;
                            // With no duration or no "value" extra, both labels are cleared and
                            // the bar is set to 0.
                            if (duration > 0 && currentValue != -1) {
                                // Clamping keeps the remaining time from going negative when the
                                // reported position overshoots the end.
                                if (currentValue > duration) {
                                    currentValue = duration;
                                }
                                // Seconds within the current minute, e.g. 65000 % 60000 = 5000,
                                // giving 5, later padded to "05".
                                currentSec = (long) (Math.floor(Math.round(
                                        (currentValue) % 60000) / 1000));
                                currentTime = currentSec >= 10 ? String.valueOf(currentSec) : "0" + String.valueOf(currentSec);
                                remainingSec = (long) (Math.floor(Math.round(
                                        (duration - (currentValue)) % 60000) / 1000));
                                remainingTime = remainingSec >= 10 ? String.valueOf(remainingSec) : "0" + String.valueOf(remainingSec);
                                // Minutes are prefixed, so 65000 becomes "1:05"; with a duration
                                // of 185000 the remaining 120000 becomes "-2:00".
                                currentTime = (int) Math.floor((currentValue) / 60000.0) + ":" + currentTime;
                                remainingTime = "-" + (int) Math.floor((duration - (currentValue)) / 60000.0) + ":" + remainingTime;
                                // The bar progress is also in whole seconds, matching max: 65000
                                // gives 65.
                                progress = Math.round(currentValue / 1000);
                            }
                            currentTimeView.setText(currentTime);
                            remainingTimeView.setText(remainingTime);
                            // setMax is only called when the maximum has changed.
                            if (currentBar.getMax() != max) {
                                currentBar.setMax(max);
                            }
                            currentBar.setProgress(progress);
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected final int getAnimatorRes() {
        return R.animator.popup;
    }

    @Override
    protected final boolean isLocked() {
        // Each call asks the server manager for a fresh player status and position before the base
        // class decides.
        localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SEND_STATUS")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
        localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_POSITION")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
        return super.isLocked();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.position_popup, container, false);
        positionBox = layout.findViewById(R.id.position_box);
        seekBar = (SeekBar) layout.findViewById(R.id.position_bar);
        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        currentTimeView = (TextView) layout.findViewById(R.id.current_time);
        remainingTimeView = (TextView) layout.findViewById(R.id.remaining_time);
        seekBar.setOnSeekBarChangeListener(this);
        // The read-only bar is the default until a status says seeking is allowed.
        currentBar = progressBar;
        return layout;
    }

    /**
     * Has no effect before the view is created, because positionBox is still null then.
     */
    public final void setBoxBackground(Drawable d) {
        if (positionBox != null) {
            // setBackground is used from API 16 onward; older versions use the older
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                positionBox.setBackground(d);
            } else {
                positionBox.setBackgroundDrawable(d);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        statusFilter = new IntentFilter("com.garmerex.android.squeezectrl.PLAYER_STATUS");
        statusFilter.addAction("com.garmerex.android.squeezectrl.POSITION_CHANGED");
        statusFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so positionBox is already set when it becomes the auto-hide
        // target.
        setTargetView(positionBox);
        setAutoHideDelay(2000);
    }

    @Override
    public final void onResume() {
        paused = false;
        super.onResume();
        // Updates arrive only between onResume and onPause.
        localBroadcastManager.registerReceiver(statusReceiver, statusFilter);
    }

    @Override
    public final void onPause() {
        paused = true;
        super.onPause();
        // Any exception from unregistering is swallowed.
        try {
            localBroadcastManager.unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Throttle position updates sent while the user drags the bar
        if (fromUser && PlaylistManager.getDuration() > 0 &&
                (System.currentTimeMillis() - lastSeekTime) > 300) {
            lastSeekTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_POSITION")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                    .putExtra("value", progress)
            );
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Backdating by 300 ms means the first drag move more than 300 ms after this, 1 ms or
        // later, is sent at once instead of waiting.
        lastSeekTime = System.currentTimeMillis() - 300;
        // Keeps the popup visible while the user is dragging.
        cancelAutoHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This final send is not throttled, so the position where the drag ends is always sent.
        if (PlaylistManager.getDuration() > 0) {
            localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_POSITION")
                    .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                    .putExtra("value", seekBar.getProgress())
            );
        }
        // Restarts the auto-hide countdown that onStartTrackingTouch cancelled.
        resetAutoHide();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Asks for the player status, whose "canSeek" flag chooses which bar is shown.
        localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SEND_STATUS")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

}
