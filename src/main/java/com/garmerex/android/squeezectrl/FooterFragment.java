/*
 * Shows a now-playing footer bar (play/pause, repeat, shuffle, sleep and sync indicators, player
 * name, position and optional volume buttons) and relays taps on it as local broadcasts. Lifecycle
 * order matters: onCreate(Bundle) loads preferences and builds statusFilter, onCreateView inflates
 * a layout inside a Toolbar and calls bindViews, and onResume registers statusReceiver with the
 * finished filter. statusReceiver redraws the bound views from PLAYER_STATUS, DISPLAY_STATUS and
 * POSITION_CHANGED intents. refreshReceiver and resetStatus blank the footer when the player or
 * server goes away. The seek bar callbacks send INTERNAL_POSITION requests back, throttled so a
 * drag does not flood them.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;

import java.util.Map;

public class FooterFragment extends androidx.fragment.app.Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * The Toolbar wraps whichever footer layout is inflated; it is null until onCreateView runs,
     * so setFooterBackground checks it.
     */
    protected Toolbar footerToolbar;
    private ImageButton playButton;
    private ImageView repeatIcon;
    private ImageView shuffleIcon;
    private ImageView sleepIcon;
    private TextView currentTimeView;
    private TextView remainingTimeView;
    private SeekBar positionBar;
    private ProgressBar positionIndicator; // Either positionBar or progressBar
    private ProgressBar progressBar;
    private GestureDetector playerInfoGestureDetector;
    private TextView playerNameView;
    SharedPreferences settings;
    private SharedPreferences privatePrefs;
    private ImageButton volumeDownButton = null;
    private ImageButton volumeUpButton = null;
    private View volumeControls;
    private ImageView syncIcon;
    /**
     * True between onPause and onResume; resetStatus and the position handler check it to skip
     * view updates while hidden.
     */
    private boolean inBackground = false;
    private IntentFilter statusFilter;
    /**
     * Time of the last INTERNAL_POSITION sent during a drag, used for the 300 ms throttle in
     * onProgressChanged.
     */
    private long lastSeekTime = System.currentTimeMillis();
    /**
     * Player id from the most recent DISPLAY_STATUS; the player popup compares against it so
     * picking the current player does nothing.
     */
    private String playerId = null;
    /**
     * Set when resetStatus ran while in the background; onResume then repeats the reset and clears
     * the flag.
     */
    protected boolean refreshPending = false;
    protected LocalBroadcastManager broadcastManager;
    private static Handler mainHandler = new Handler();
    /**
     * Popup list anchored on the player info area; its items are maps holding an "id" and an
     * optional "server".
     */
    ListPopupWindow playerPopup;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int res;
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        // The inflated layout is added as a child of this Toolbar, and the Toolbar itself is the
        // fragment's root view.
        footerToolbar = new Toolbar(activity);

        // privatePrefs is loaded in onCreate(Bundle). The tablet layout also hands this toolbar to
        // MainActivity.
        if (privatePrefs.getBoolean("tabletMode", false)) {
            View v = inflater.inflate(R.layout.footer_full, container, false);
            ((MainActivity) activity).setFooterToolbar(footerToolbar);
            footerToolbar.addView(v);
        } else {
            View v = inflater.inflate(R.layout.footer, container, false);
            footerToolbar.addView(v);
        }
        // setElevation is only available above KITKAT_WATCH, so older devices keep a flat footer;
        // 20 is scaled by the screen density.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            footerToolbar.setElevation(20 * SqueezeCtrl.density);
        }
        footerToolbar.setContentInsetsAbsolute(0, 0);
        // The two-argument getColor with a theme exists only above LOLLIPOP_MR1; older versions
        // use the deprecated form.
        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            res = requireContext().getResources().getColor(R.color.default_toolbar, null);
        } else {
            res = requireContext().getResources().getColor(R.color.default_toolbar);
        }
        footerToolbar.setBackgroundColor(res);
        // Must run after the layout is added, since bindViews looks up every view by id inside the
        // Toolbar.
        bindViews(footerToolbar);
        return footerToolbar;
    }

    @SuppressWarnings("deprecation")
    public final void setFooterBackground(Drawable background) {
        if (footerToolbar != null) {
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                footerToolbar.setBackgroundDrawable(background);
            } else {
                footerToolbar.setBackground(background);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // refreshReceiver is registered here for the whole fragment lifetime (undone in
        // onDestroy), so disconnect events reset the footer even while paused.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        final IntentFilter controlFilter = new IntentFilter();
        controlFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        controlFilter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        controlFilter.addAction("com.garmerex.android.squeezectrl.NO_SERVER");
        controlFilter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        broadcastManager.registerReceiver(refreshReceiver, controlFilter);

        // statusFilter is only built here; it is registered in onResume, after bindViews may have
        // added POSITION_CHANGED to it.
        statusFilter = new IntentFilter();
        statusFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        statusFilter.addAction("com.garmerex.android.squeezectrl.PLAYER_STATUS");
        statusFilter.addAction("com.garmerex.android.squeezectrl.DISPLAY_STATUS");

        privatePrefs = getActivity().getSharedPreferences("private_data", Context.MODE_PRIVATE);
        settings = PreferenceHelper.getPreferences(activity);
    }

    /**
     * Looks up the footer views and wires listeners. Several ids exist only in some layouts, so
     * the seek bar, server options, volume and skip buttons are each null-checked before use.
     */
    protected void bindViews(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        playButton = (v.findViewById(R.id.footer_play));
        // A long press on play sends a stop request and confirms it with a toast; a short press is
        // not handled here.
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_STOP").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                Toast.makeText(getActivity(), R.string.stop, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        repeatIcon = (v.findViewById(R.id.footer_repeat));
        shuffleIcon = (v.findViewById(R.id.footer_shuffle));
        sleepIcon = (v.findViewById(R.id.footer_sleep));
        playerNameView = (v.findViewById(R.id.footer_player_name));
        syncIcon = (v.findViewById(R.id.sync));

        playerInfoGestureDetector = new GestureDetector(getActivity(), new FooterGestureListener());

        final View playerInfo = (v.findViewById(R.id.footer_player_info));
        // Touches on the player info area are fed to the gesture detector, whose return value
        // decides whether the touch is consumed.
        playerInfo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return playerInfoGestureDetector.onTouchEvent(event);
            }
        });

        playerPopup = new ListPopupWindow(activity);
        playerPopup.setAnchorView(playerInfo);
        playerPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The popup is dismissed first, then the clicked map is read; nothing is selected when
            // the item is null or its id equals the current playerId.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playerPopup.dismiss();
                @SuppressWarnings("unchecked")
                Map<String, Object> listItem = (Map<String, Object>) parent.getAdapter().getItem(position);
                if (listItem != null && (playerId == null || !playerId.equals(listItem.get("id")))) {
                    // When the item carries a "server" entry the player is selected on that
                    // server, otherwise null is passed as the server.
                    if (listItem.containsKey("server")) {
                        ((MainActivity) activity).selectPlayer((String) listItem.get("id"), (String) listItem.get("server"));
                    } else {
                        ((MainActivity) activity).selectPlayer((String) listItem.get("id"), null);
                    }
                }
            }
        });
        playerPopup.setModal(true);

        positionBar = (v.findViewById(R.id.position_bar));
        if (positionBar != null) {
            positionBar.setOnSeekBarChangeListener(this);
            progressBar = v.findViewById(R.id.progress_bar);
            currentTimeView = v.findViewById(R.id.current_time);
            remainingTimeView = v.findViewById(R.id.remaining_time);
            // POSITION_CHANGED is only listened for when the layout has a seek bar. statusFilter
            // must already exist here (it is built in onCreate(Bundle)), and the action has to be added
            // before onResume() registers statusReceiver with this filter.
            statusFilter.addAction("com.garmerex.android.squeezectrl.POSITION_CHANGED");
            // The plain progress bar is the starting indicator; statusReceiver swaps to
            // positionBar once a PLAYER_STATUS reports the track as seekable.
            positionIndicator = progressBar;
        }

        // In standalone mode the server options button is revealed, if the layout has one.
        if (privatePrefs.getBoolean("standaloneMode", false)) {
            View serverOptions = v.findViewById(R.id.server_options_button);
            if (serverOptions != null) {
                serverOptions.setVisibility(View.VISIBLE);
            }
        }

        volumeDownButton = (v.findViewById(R.id.footer_voldn));
        volumeUpButton = (v.findViewById(R.id.footer_volup));
        volumeControls = v.findViewById(R.id.footer_volume);

        // Long presses on the rewind and forward buttons send INTERNAL_REW and INTERNAL_FWD.
        ImageButton ffwButton = (v.findViewById(R.id.footer_rew));
        if (ffwButton != null) {
            ffwButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_REW").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    return true;
                }
            });
        }
        ImageButton fwButton = (v.findViewById(R.id.footer_fwd));
        if (fwButton != null) {
            fwButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_FWD").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        inBackground = false;
        // statusReceiver is only registered while resumed, so status and position intents sent
        // while paused are not delivered to it.
        broadcastManager.registerReceiver(statusReceiver, statusFilter);
        // A reset that was deferred while in the background is applied now that the views are
        // visible.
        if (refreshPending) {
            resetStatus();
        }
        refreshPending = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        inBackground = true;
        broadcastManager.unregisterReceiver(statusReceiver);
        super.onPause();
    }

    /**
     * Only user drags of a track with a known duration send a seek, and at most one every 300 ms;
     * with sends at t=1000 ms, a change at t=1200 is dropped and one at t=1350 goes through. The
     * value is the seek bar progress in whole seconds.
     */
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
        if (fromUser && PlaylistManager.getDuration() > 0 && (System.currentTimeMillis() - lastSeekTime) > 300) {
            lastSeekTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_POSITION").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").putExtra("value", position));
        }
    }

    /**
     * Backdating lastSeekTime by 300 ms lets the first drag change a millisecond or more later
     * pass the throttle at once.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Set to allow instant drag
        lastSeekTime = System.currentTimeMillis() - 300;
    }

    /**
     * When the drag ends the final progress is always sent (given a known duration), so a position
     * dropped by the throttle is not lost.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (PlaylistManager.getDuration() > 0) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_POSITION").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").putExtra("value", seekBar.getProgress()));
        }
    }

    @Override
    public void onStart() {
        // Asks for the current player and display status to be sent again so the footer can be
        // filled in.
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SEND_STATUS").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").putExtra("type", "com.garmerex.android.squeezectrl.PLAYER_STATUS"));
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SEND_STATUS").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").putExtra("type", "com.garmerex.android.squeezectrl.DISPLAY_STATUS"));

        super.onStart();

        // The resource value is only the default; the "hideVolume" setting overrides it, and the
        // chosen visibility is applied to whichever volume views the layout has.
        boolean hide = requireContext().getResources().getBoolean(R.bool.hideVolumeControls);
        hide = settings.getBoolean("hideVolume", hide);
        int visibility = hide ? View.GONE : View.VISIBLE;
        if (volumeDownButton != null) {
            volumeDownButton.setVisibility(visibility);
        }
        if (volumeUpButton != null) {
            volumeUpButton.setVisibility(visibility);
        }
        if (volumeControls != null) {
            volumeControls.setVisibility(visibility);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Undoes the refreshReceiver registration made in onCreate(Bundle).
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Posts the reset through mainHandler, so it may be called from any thread. Each view is
     * null-checked because resetStatus can run before bindViews has bound them.
     */
    public final void resetStatus() {
        mainHandler.post(new Runnable() {
            public final void run() {
                // While in the background the reset is not applied; refreshPending makes onResume() run
                // it again once the fragment is back.
                if (!inBackground) {
                    if (repeatIcon != null) {
                        // Level 0 is the off state for the repeat and shuffle icons, matching the
                        // 0 default used when a status intent lacks these extras.
                        repeatIcon.setImageLevel(0);
                    }
                    if (shuffleIcon != null) {
                        shuffleIcon.setImageLevel(0);
                    }
                    if (sleepIcon != null) {
                        sleepIcon.setVisibility(View.INVISIBLE);
                    }
                    if (playButton != null) {
                        playButton.setImageResource(R.drawable.play);
                    }
                    if (playerNameView != null) {
                        playerNameView.setText("");
                    }
                    // The time labels are only cleared when a position indicator was bound, which
                    // only happens in layouts with a seek bar.
                    if (positionIndicator != null) {
                        positionIndicator.setProgress(0);
                        if (currentTimeView != null) {
                            currentTimeView.setText("");
                        }
                        if (remainingTimeView != null) {
                            remainingTimeView.setText("");
                        }
                    }
                } else {
                    refreshPending = true;
                }
            }
        });
    }

    /**
     * Receives NO_PLAYER, NO_SERVER and SERVER_DISCONNECT from the filter built in onCreate and
     * blanks the footer for each.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            resetStatus();
        }
    };

    /**
     * Updates the footer from status intents; any exception while updating, such as a view missing
     * from the current layout, is caught and logged under the "Footer" tag.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            try {
                switch (action) {
                case "com.garmerex.android.squeezectrl.PLAYER_STATUS":
                    // Repeat and shuffle modes are shown as drawable levels, taken straight from
                    // the integer extras.
                    repeatIcon.setImageLevel(intent.getIntExtra("playlistRepeat", 0));
                    shuffleIcon.setImageLevel(intent.getIntExtra("playlistShuffle", 0));
                    if (intent.getLongExtra("sleep", 0) > 0) {
                        sleepIcon.setVisibility(View.VISIBLE);
                    } else {
                        sleepIcon.setVisibility(View.INVISIBLE);
                    }

                    // With a seek bar layout, the canSeek extra picks which of the two bars is
                    // shown, and positionIndicator follows so later position ticks update the
                    // visible one.
                    if (positionBar != null) {
                        if (intent.getBooleanExtra("canSeek", false)) {
                            positionBar.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            positionIndicator = positionBar;
                        } else {
                            positionBar.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            positionIndicator = progressBar;
                        }
                    }

                    // A missing "power" extra counts as on; the player name colour marks power
                    // state.
                    if (intent.getBooleanExtra("power", true)) {
                        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            playerNameView.setTextColor(requireContext().getResources().getColor(R.color.player_on, null));
                        } else {
                            playerNameView.setTextColor(requireContext().getResources().getColor(R.color.player_on));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                            playerNameView.setTextColor(requireContext().getResources().getColor(R.color.player_off, null));
                        } else {
                            playerNameView.setTextColor(requireContext().getResources().getColor(R.color.player_off));
                        }
                    }

                    if (syncIcon != null) {
                        // The sync icon shows when either the "syncMaster" or the "syncSlaves"
                        // extra is present.
                        if (intent.getStringExtra("syncMaster") != null || intent.getStringExtra("syncSlaves") != null) {
                            syncIcon.setVisibility(View.VISIBLE);
                        } else {
                            syncIcon.setVisibility(View.GONE);
                        }
                    }
                // There is no break above, so a PLAYER_STATUS intent also runs these display
                // steps.
                case "com.garmerex.android.squeezectrl.DISPLAY_STATUS":
                    // Stored for the player popup, which skips selecting this same player again.
                    playerId = intent.getStringExtra("playerId");
                    if (intent.getBooleanExtra("isPlaying", false)) {
                        playButton.setImageResource(R.drawable.pause);
                    } else {
                        playButton.setImageResource(R.drawable.play);
                    }
                    playerNameView.setText(intent.getStringExtra("playerName"));
                    // After the display is updated, fresh position and volume data are requested,
                    // which leads to later POSITION_CHANGED intents.
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_POSITION").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_VOLUME").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    break;
                case "com.garmerex.android.squeezectrl.POSITION_CHANGED":
                    // Position ticks are dropped while in the background; the next tick after onResume()
                    // restores the labels.
                    if (inBackground) {
                        break;
                    }
                    // getDuration() is multiplied by 1000 and rounded to get milliseconds, while
                    // the position extra is read in milliseconds with -1 when absent. Example:
                    // duration 245.4 gives 245400 ms and a bar max of round(245.4) = 245.
                    double d = 1000 * PlaylistManager.getDuration();
                    d = Math.round(d);

                    long duration = (long) d;
                    long position = intent.getLongExtra("value", -1);

                    // Get total length in seconds.
                    double dsec = (duration / 1000.0);
                    int sec = (int) Math.round(dsec);

                    String positionString = "";
                    String remainingString = "";
                    int progress = 0;
                    // With no duration or no position the labels are set to empty strings and
                    // progress to 0.
                    if (duration > 0 && position != -1) {
                        // Clip position data at duration
                        if (position > duration) {
                            position = duration;
                        }
                        double dpos = position;
                        double dcal = (duration - position);

                        // Generate position/remaining strings
                        String posSeconds;
                        // Seconds within the minute are rounded to whole milliseconds, divided by
                        // 1000 and floored, then padded to two digits. Example: position 65400 ms
                        // gives 5400, 5.4, 5 and "05".
                        dsec = dpos % 60000;
                        dsec = Math.round(dsec);
                        dsec = dsec / 1000;
                        long lsec = (long) Math.floor(dsec);
                        if (lsec < 10) {
                            posSeconds = "0" + String.valueOf(lsec);
                        } else {
                            posSeconds = String.valueOf(lsec);
                        }
                        String remSeconds;
                        // Same calculation for the remaining time. Example: 245400 - 65400 =
                        // 180000 ms, and 180000 % 60000 = 0 gives "00".
                        dsec = dcal % 60000;
                        dsec = Math.round(dsec);
                        dsec = dsec / 1000;
                        lsec = (long) Math.floor(dsec);
                        if (lsec < 10) {
                            remSeconds = "0" + String.valueOf(lsec);
                        } else {
                            remSeconds = String.valueOf(lsec);
                        }
                        // Whole minutes are floored, so the example gives "1:05" elapsed and
                        // "-3:00" remaining.
                        dsec = dpos / 60000;
                        double min = Math.floor(dsec);
                        dsec = dcal / 60000;
                        double rem = Math.floor(dsec);
                        positionString = (int) min + ":" + posSeconds;
                        remainingString = "-" + (int) rem + ":" + remSeconds;

                        // Progress is in whole seconds, the same unit as the max set below: 65400
                        // ms rounds to 65 of 245.
                        dsec = dpos / 1000;
                        progress = (int) Math.round(dsec);
                    }

                    currentTimeView.setText(positionString);
                    remainingTimeView.setText(remainingString);
                    // The max is only reset when the track length in seconds has changed.
                    if (positionIndicator.getMax() != sec) {
                        positionIndicator.setMax(sec);
                    }
                    positionIndicator.setProgress(progress);
                    break;
                }
            } catch (Exception e) {
                Log.e("Footer", "StatusReceiver Error:", e);
            }
        }
    };

    /**
     * Gestures on the player info area become broadcasts; unlike the control intents, these carry
     * no category.
     */
    final class FooterGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fires only once a tap is known not to start a double tap.
         */
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYER_NAME_TAP"));
            return true;
        }

        public final boolean onDoubleTap(MotionEvent e) {
            // The player manager is launched only when the "lockPlayerManager" setting is off, but
            // the double tap is consumed either way.
            if (!settings.getBoolean("lockPlayerManager", false)) {
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.LAUNCH_PLAYER_MANAGER"));
            }
            return true;
        }

        public final void onLongPress(MotionEvent e) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYER_NAME_LONG_PRESS"));
        }
    }
}
