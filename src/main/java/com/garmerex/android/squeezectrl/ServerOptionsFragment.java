/*
 * Hosts the server options menu in an auto-hiding panel driven by ServerOptionsHelper. The helper
 * is built once the activity exists. While the fragment is resumed, the helper is connected and
 * registered for disconnect and discovery broadcasts, and it is refreshed each time the panel is
 * about to show or hide.
 */
package com.garmerex.android.squeezectrl;

import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ServerOptionsFragment extends AutoHideFragment {

    private View rootView;
    private ServerOptionsHelper optionsReceiver;
    private LinearLayout optionsMenu;
    private IntentFilter filter;

    @Override
    protected final int getAnimatorRes() {
        return R.animator.slide; 
    }

    /**
     * Always true. Server events reach optionsReceiver through the filter registered in onResume.
     */
    @Override
    protected final boolean shouldIgnoreBroadcast() {
        return true;
    }

    /**
     * Refreshes the switches, the current server and the server list before every show, then lets
     * the base class decide.
     */
    @Override
    protected final boolean isLocked() {

        optionsReceiver.restoreSwitches();
        optionsReceiver.refreshServer();
        optionsReceiver.populateServers();

        return super.isLocked();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.server_options_box, container, false);

        optionsMenu = (LinearLayout)rootView.findViewById(R.id.server_options_menu);

        return rootView;
    }

    /**
     * Does nothing before onCreateView. Uses the same API 15 split as ServerMessageFragment.
     */
    public final void setBackground(Drawable bg) {

        if (rootView != null) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                rootView.setBackground(bg);
            } else {
                rootView.setBackgroundDrawable(bg);
            }
        }
    }

    /**
     * The helper listens for two actions in the EVENT_SERVER_MANAGER category: SERVER_DISCONNECT
     * and DISCOVERY_SUCCESS.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        filter = new IntentFilter();

        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        filter.addAction("com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS");
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setTargetView(rootView);

        // Needs optionsMenu from the inflate in onCreateView(LayoutInflater, ...). onResume() and onPause() use
        // optionsReceiver, which is only set here.
        optionsReceiver = new ServerOptionsHelper(getActivity(), optionsMenu);
    }

    @Override
    public final void onResume() {

        super.onResume();

        optionsReceiver.connect();

        // Reset to hidden on every onResume() call, after the helper connects.
        rootView.setVisibility(View.GONE);

        // Registered last, after connect(), so broadcasts only reach a helper that is already
        // connected.
        broadcastManager.registerReceiver(optionsReceiver, filter);
    }

    @Override
    public final void onPause() {

        super.onPause();

        // Undoes onResume: the helper disconnects, then stops receiving broadcasts.
        optionsReceiver.disconnect();

        broadcastManager.unregisterReceiver(optionsReceiver);
    }

    /**
     * Updates the helper's server state on every hide attempt, timed out or not, before the base
     * class rules on it.
     */
    @Override
    protected final boolean interceptHide(boolean timeout) {
        optionsReceiver.refreshServerState();
        return super.interceptHide(timeout);
    }
}
