/*
 * Shows or hides a Cast route button in a footer fragment according to broadcasts from elsewhere
 * in the app. bindViews finds the button, applies the last known visibility and gives it a route
 * selector for Cast devices matching this app's id. onStart broadcasts a request for the route
 * status, and while the fragment is resumed a receiver applies each visibility reply. Visibility
 * is kept in a field so that a reply arriving while no button is bound is not lost.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastButtonFragment extends FooterFragment {

    private MediaRouteButton castButton;
    private int visibility = View.GONE;

    private BroadcastReceiver routeReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // A missing "visible" extra counts as false, so the button is hidden.
                if (intent.getBooleanExtra("visible", false)) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.GONE;
                }

                if (castButton != null) {
                    castButton.setVisibility(visibility);
                }
            }
        };
    
    @Override
    protected final void bindViews(View v) {
        super.bindViews(v);
        castButton = (MediaRouteButton)v.findViewById(R.id.media_route_button);

        if (castButton != null) {
            castButton.setVisibility(visibility);
            // Setup media route button
            MediaRouteSelector selector =
                new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(
                    requireContext().getResources().getString(R.string.app_id))).build();
            castButton.setRouteSelector(selector);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only when the layout had a button, so onPause must use the
        // same test before unregistering.
        if (castButton != null) {
            broadcastManager.registerReceiver(routeReceiver, new IntentFilter("com.garmerex.android.squeezectrl.CAST_BUTTON_VISIBLE"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (castButton != null) {
            broadcastManager.unregisterReceiver(routeReceiver);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (castButton != null) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REQUEST_CAST_ROUTE_STATUS"));
        }
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
