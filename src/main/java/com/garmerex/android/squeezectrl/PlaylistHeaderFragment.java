/*
 * Plugs the playlist page into HeaderMenuFragment. It accepts only HeaderPage.PLAYLIST and listens
 * for the PLAYLIST_HEADER_MENU_RETURN reply. Each time the page view is created, it first
 * broadcasts the request for the playlist menu, so the reply fills a view the base class has just
 * built.
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

/**
 * Drop-down menu over the playlist panel of the tablet layout (fragment playlist_menu). It asks
 * PlaylistFragment for the playlist's menu with PLAYLIST_HEADER_MENU and lists the reply like the
 * content header menu does; its scrim is the middle one (menu type 2).
 */
public final class PlaylistHeaderFragment extends HeaderMenuFragment {

    @Override
    public int getMenuType() {
        // The base class takes this number to choose the scrim.
        return 2;
    }

    @Override
    protected void registerActions(IntentFilter filter) {
        // The reply to the request sent in createPageView arrives as this action.
        filter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU_RETURN");
    }

    @Override
    public boolean supportsPage(HeaderPage page) {
        return page == HeaderPage.PLAYLIST;
    }

    @Override
    protected View createPageView(HeaderPage page) {
        // Sent before the base view is built; the reply comes back later through the action
        // registered above.
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_HEADER_MENU")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU"));
        return super.createPageView(page);
    }

    /**
     * Opens the playlist page, or closes the menu when it is open.
     */
    @Override
    public void show() {
        showPage(HeaderPage.PLAYLIST);
    }
}
