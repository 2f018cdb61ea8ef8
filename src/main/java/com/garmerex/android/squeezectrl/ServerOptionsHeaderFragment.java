/*
 * Builds the header menu's page views on demand and keeps them in step with the server connection.
 * onCreateView inflates the HOME layout and the search panel once; onActivityCreated wraps the
 * HOME layout in a ServerOptionsHelper; between onResume and onPause that helper is connected and
 * receives server-manager broadcasts. createPageView hands out the same two view objects on each
 * open. HOME refreshes the helper first, and SEARCH sizes the search panel to the screen or
 * refuses to open. Search counts arriving through SearchResultsView go straight to the panel, and
 * resetMenu clears them when the menu closes.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

/**
 * Header menu with four pages: HOME shows server options, SEARCH shows the search panel, and
 * NOWPLAYING and PLAYLIST are announced by broadcast before the parent class builds them.
 */
public class ServerOptionsHeaderFragment extends HeaderMenuFragment implements SearchResultsView {

    /**
     * Created in onActivityCreated, so it is null until then; resetMenu, createPageView for HOME
     * or SEARCH, and onResume all need it.
     */
    private ServerOptionsHelper serverHelper;
    private LinearLayout menuLayout;
    private SearchMenuView searchPanel;

    /**
     * Server-manager events the helper listens to while the fragment is resumed.
     */
    private IntentFilter eventFilter;

    @Override
    protected final void resetMenu() {
        // currentPage is kept by the parent class; pages other than HOME and SEARCH are reset by
        // the parent.
        switch (this.currentPage) {
            case HOME:
                this.serverHelper.restoreSwitches();
                break;
            case SEARCH:
                // When the menu closes, every search count goes back to -1, so stale totals are
                // not shown the next time the page opens.
                this.searchPanel.setResultCounts(-1, -1, -1, -1);
                this.searchPanel.setRadioResultCount(-1);
                break;
            default:
                super.resetMenu();
                break;
        }
    }

    @Override
    public final boolean isShown() {
        // Counts as shown only while the menu is open on the SEARCH page. Other open pages report
        // false.
        return this.currentPage == BaseHeaderMenuFragment.HeaderPage.SEARCH && this.isShowing();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the container, and both page views below take their layout parameters
        // from it.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without attaching. It enters the header only when the HOME page is created.
        this.menuLayout = (LinearLayout) inflater.inflate(R.layout.server_options_menu, view, false);
        this.searchPanel = new SearchMenuView(inflater, view, false);
        return view;
    }

    @Override
    public final void setResultCounts(int albums, int artists, int songs, int playlists) {
        // The panel exists only after onCreateView has run, so counts must not arrive before that.
        this.searchPanel.setResultCounts(albums, artists, songs, playlists);
    }

    @Override
    protected final void registerActions(IntentFilter actions) {
        // The parent's actions stay in the filter, and the two return actions are added to the
        // same filter.
        super.registerActions(actions);
        actions.addAction("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU_RETURN");
        actions.addAction("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU_RETURN");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is only built here. It is registered for the server helper in onResume() and removed
        // in onPause().
        this.eventFilter = new IntentFilter();
        this.eventFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        this.eventFilter.addAction("com.garmerex.android.squeezectrl.DISCOVERY_SUCCESS");
    }

    @Override
    public final void setVisible(boolean visible) {
        if (visible) {
            // Making the fragment visible always means opening the SEARCH page.
            this.loadPage(HeaderPage.SEARCH);
        } else {
            this.hide();
        }
    }

    @Override
    public final boolean supportsPage(HeaderPage page) {
        // A switch on a null enum throws NullPointerException, so null is rejected first.
        if (page == null)
            return false;
        // The four pages listed below are always accepted, and any other page is left to the
        // parent.
        switch (page) {
            case NOWPLAYING:
            case PLAYLIST:
            case HOME:
            case SEARCH:
                return true;
            default:
                return super.supportsPage(page);
        }
    }

    @Override
    protected final View createPageView(HeaderPage page) {
        switch (page) {
            case PLAYLIST:
            case NOWPLAYING:
                if (page == HeaderPage.NOWPLAYING) {
                    // Listeners learn which page is opening before its view is built. The matching
                    // *_RETURN actions are added in registerActions.
                    this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU"));
                } else {
                    this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU")
                            .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU"));
                }
                // After the broadcast, both pages are built by the parent, exactly as CONTENT is.
                return super.createPageView(page);
            // CONTENT is built by the parent without any announcement.
            case CONTENT:
                return super.createPageView(page);
            case HOME:
                // The server state is rebuilt every time HOME opens, so the page reflects the
                // current connection.
                this.serverHelper.restoreSwitches();
                this.serverHelper.refreshServer();
                this.serverHelper.populateServers();
                // The same layout instance is returned on every open, so the helper's views stay
                // bound to it.
                return this.menuLayout;
            case SEARCH:
                // Search needs a connected server and a non-negative server id. Otherwise null is
                // returned instead of a page.
                if (!this.serverHelper.isConnected())
                    return null;
                SqueezeCmd serverCommand;
                int serverId;
                // Falls back to -1 when there is no server or no command, which the check below
                // turns into null.
                if (this.serverHelper.server != null && (serverCommand = ServerManager.getSqueezeCmd()) != null) {
                    serverId = serverCommand.serverId;
                } else {
                    serverId = -1;
                }

                if (serverId < 0)
                    return null;

                DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
                // available height in dp below the header
                int maxHeight = (int) (metrics.heightPixels / metrics.density - 130.0f);
                // Worked example: a 480dp-tall screen leaves 350dp, which is over 288, so the
                // panel wraps its content. At 400dp it leaves 270dp; the +0.5 rounds the pixel
                // height.
                if (this.searchPanel.artistItem.getVisibility() != View.GONE && maxHeight <= 288) {
                    // The dp height is turned back into pixels; for example, 270dp at density 2
                    // gives 540.5, stored as 540.
                    this.searchPanel.rootView.getLayoutParams().height = (int) (maxHeight * SqueezeCtrl.density + 0.5f);
                } else {
                    // Used when the artist item is hidden or at least 289dp remain.
                    this.searchPanel.rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                // Only server id 0 shows the items. The height check above reads artistItem before
                // this call changes its visibility.
                if (serverId == 0) {
                    this.searchPanel.setItemsVisibility(View.VISIBLE);
                } else {
                    this.searchPanel.setItemsVisibility(View.GONE);
                }
                return this.searchPanel.rootView;
            default:
                // No other page is built here.
                return null;
        }
    }

    @Override
    public final void setRadioResultCount(int count) {
        // Forwarded like the other counts; resetMenu puts it back to -1.
        this.searchPanel.setRadioResultCount(count);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs menuLayout, so onCreateView must have run before this.
        this.serverHelper = new ServerOptionsHelper(getActivity(), this.menuLayout);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The helper connects before it starts receiving server events. onPause() undoes both steps.
        this.serverHelper.connect();
        this.broadcastManager.registerReceiver(this.serverHelper, this.eventFilter);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Disconnects, then stops receiving server events; this pairs each step that onResume
        // took.
        this.serverHelper.disconnect();
        this.broadcastManager.unregisterReceiver(this.serverHelper);
    }
}
