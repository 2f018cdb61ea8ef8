/*
 * Base activity for secondary screens. onCreate loads preferences, applies the saved orientation
 * and colours the status bar on Lollipop and later. It also registers a local receiver for
 * orientation, exit and player-power broadcasts. The receiver stays registered until onDestroy, so
 * it keeps acting while the activity is paused. Subclasses can use prefs and broadcastManager.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;

public class SubActivity extends AppCompatActivity {
    protected SharedPreferences prefs;
    protected LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceHelper.getPreferences(this);
        // Without a saved value the orientation is left for the system to choose.
        this.setRequestedOrientation(prefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter filter = new IntentFilter();
        // The category only widens what may match. Intents that carry no category still match on
        // action alone.
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.ORIENTATION_CHANGE");
        filter.addAction("com.garmerex.android.squeezectrl.PLAYER_POWER_CHANGED");
        filter.addAction("com.garmerex.android.squeezectrl.EXIT");
        broadcastManager.registerReceiver(settingsReceiver, filter);
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds and
        // the status bar is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // getColor(int) is deprecated from Marshmallow. The newer overload with a null theme
            // is used there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                //noinspection deprecation
                window.setStatusBarColor(getResources().getColor(R.color.sub_activity_statusbar));
            else
                getWindow().setStatusBarColor(getResources().getColor(R.color.sub_activity_statusbar, null));
        }
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(settingsReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.garmerex.android.squeezectrl.ORIENTATION_CHANGE":
                    setRequestedOrientation(prefs.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
                    break;
                case "com.garmerex.android.squeezectrl.EXIT":
                    finish();
                    break;
                case "com.garmerex.android.squeezectrl.PLAYER_POWER_CHANGED":
                    // A missing power extra counts as on, and a missing stayAwake setting as 0.
                    SqueezeUtils.applyWakeFlags(SubActivity.this, prefs,
                            prefs.getInt("stayAwake", 0), intent.getBooleanExtra("power", true));
                    break;
            }
        }
    };
}
