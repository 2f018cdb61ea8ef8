/*
 * Runs a debounced live search against the connected server and passes a chosen category on to a
 * content list. Typing reaches onQueryTextChange, from SearchView or through the TextWatcher
 * hooks, and that method reschedules searchRunnable. The runnable broadcasts -1 placeholder counts
 * and sends a radio query, plus a library query only when serverId is 0. Their callbacks broadcast
 * the counts, or an error, under this controller's category. showSearch and hideSearch attach and
 * detach the query listener, and performSearch opens the result list and then collapses the search
 * through the menu item or slideAnimator.
 */
package com.garmerex.android.squeezectrl;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.SearchView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.util.HashMap;
import java.util.Map;

/**
 * serverManager, navigator, searchMenuItem, menuView and slideAnimator are package fields set by
 * the owner after construction. performSearch and the expand/collapse callbacks use navigator
 * without a null check, so it must be set before they run.
 */
public final class SearchController implements TextWatcher, MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    private androidx.fragment.app.FragmentActivity activity;
    private LocalBroadcastManager broadcastManager;
    /**
     * The no-argument Handler posts to the constructing thread's looper. Using one instance lets
     * removeCallbacks cancel the previously queued search.
     */
    private Handler handler = new Handler();
    /**
     * Holds the last non-empty query text. Only onQueryTextChange writes it, and searchRunnable
     * and performSearch read it, so clearing the box leaves the previous term here.
     */
    private String searchText = "";
    SearchView searchView;
    private String category;
    SearchResultsView menuView;

    /**
     * Text requested through updateQuery. showSearch copies it into the box when it is non-empty,
     * and hideSearch resets it.
     */
    String pendingQuery = "";
    /**
     * Records the last setResultsVisible request, even when menuView is null.
     */
    boolean resultsVisible = false;

    /**
     * An animated fraction of 0 is read as the slide being closed, and anything above 0 as open.
     */
    ObjectAnimator slideAnimator = null;
    MenuItem searchMenuItem;
    ServerManager serverManager;
    LayoutHelper navigator;

    /**
     * The debounced search body. onQueryTextChange posts it 500 ms after the latest change, so
     * typing a, b, c quickly cancels two posts and runs one search for abc.
     */
    private Runnable searchRunnable = new Runnable() {

        @Override
        public final void run() {

            if (serverManager != null && ServerManager.isConnected()) {

                SqueezeCmd server = ServerManager.getSqueezeCmd();

                // Sends -1 first, the value SearchMenuView renders as a spinner, before any real
                // count comes back.
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RADIO_SEARCH_RETURN").addCategory(category).putExtra("count", -1));

                if (server != null) {

                    // The library placeholder and library query run only when serverId is 0. The
                    // radio query below runs for any server.
                    if (server.serverId == 0) {

                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.LOCAL_SEARCH_RETURN").addCategory(category)
                                .putExtra("artists", -1).putExtra("albums", -1).putExtra("genres", -1).putExtra("songs", -1));

                        server.sendSimpleCommand(localSearchListener, "search", 0, 200, "term:" + searchText);
                    }

                    server.sendCommand(radioSearchListener, "search", "items", 0, 200, "search:" + searchText, "menu:search");

                }
            }
        }
    };

    /**
     * Turns a library search reply into four counts. Every path broadcasts LOCAL_SEARCH_RETURN
     * exactly once, so the -1 placeholder is always replaced.
     */
    private SqueezeCmd.ResponseCallback localSearchListener = new SqueezeCmd.ResponseCallback() {

        @Override
        public final void onSuccess(Object result, Object id) {

            int artist = 0;
            int album = 0;
            int genre = 0;
            int song = 0;

            Map<String, Object> data;

            if (result != null) {

                // Each count starts at 0 and changes only when its key is present. If the cast or
                // a lookup throws, an error message goes out and the counts parsed so far are
                // still sent; for example, a reply that is not a HashMap yields 0, 0, 0, 0.
                try {

                    data = (HashMap<String, Object>)result;

                    if (data.containsKey("contributors_count")) {
                        artist = SqueezeUtils.asInt(data.get("contributors_count"), 0);
                    }

                    if (data.containsKey("albums_count")) {
                        album = SqueezeUtils.asInt(data.get("albums_count"), 0);
                    }

                    if (data.containsKey("genres_count")) {
                        genre = SqueezeUtils.asInt(data.get("genres_count"), 0);
                    }

                    if (data.containsKey("tracks_count")) {
                        song = SqueezeUtils.asInt(data.get("tracks_count"), 0);
                    }

                } catch (Exception ex) {

                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").addCategory(category)
                            .putExtra("message", "Search Error: " + ex.getMessage()));

                }
            }

            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.LOCAL_SEARCH_RETURN").addCategory(category)
                    .putExtra("artists", artist).putExtra("albums", album).putExtra("genres", genre).putExtra("songs", song));

        }

        // Reports the error and then sends zero counts, which also ends the loading state.
        @Override
        public final boolean onFailure(Object error, Object id) {

            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").addCategory(category)
                    .putExtra("message", "Search Error: " + error.toString()));

            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.LOCAL_SEARCH_RETURN").addCategory(category)
                    .putExtra("artists", 0).putExtra("albums", 0).putExtra("genres", 0).putExtra("songs", 0));

            return true;
        }
    };

    /**
     * Counterpart for the radio query. It broadcasts RADIO_SEARCH_RETURN once per reply, with the
     * parsed count or 0.
     */
    private SqueezeCmd.ResponseCallback radioSearchListener = new SqueezeCmd.ResponseCallback() {

        @Override
        public final void onSuccess(Object result, Object id) {

            int radio = 0;

            Map<String, Object> data;

            if (result != null) {

                try {

                    data = (HashMap<String, Object>)result;

                    // The count stays 0 unless count is present and item_loop holds at least one
                    // item. For example, count 5 with an empty or missing item_loop still reports
                    // 0.
                    if (data.containsKey("count")) {

                        Object[] items = (Object[])data.get("item_loop");

                        if (items != null && items.length > 0) {

                            Map<String, Object> firstItem = (HashMap<String, Object>)items[0];

                            // A single non-actionable item means there are no real results
                            if (!"itemNoAction".equals(firstItem.get("style"))) {
                                radio = SqueezeUtils.asInt(data.get("count"), 0);
                            }
                        }
                    }

                } catch (Exception ex) {

                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").addCategory(category)
                            .putExtra("message", "Search Error: " + ex.getMessage()));

                }
            }

            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RADIO_SEARCH_RETURN").addCategory(category).putExtra("count", radio));

        }

        @Override
        public final boolean onFailure(Object error, Object id) {

            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG").addCategory(category)
                    .putExtra("message", "Search Error: " + error.toString()));

            // Sends 0 rather than -1, so the radio row leaves its loading state.
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.RADIO_SEARCH_RETURN").addCategory(category).putExtra("count", 0));

            return true;
        }
    };

    /**
     * Only stores its arguments. searchView arrives later through bindSearchView.
     */
    SearchController(androidx.fragment.app.FragmentActivity activity, LocalBroadcastManager broadcastManager, String category) {
        this.activity = activity;
        this.broadcastManager = broadcastManager;
        this.category = category;
    }

    /**
     * Attaches the query listener only while the box is shown, so typing triggers searches only
     * then. Applying pendingQuery through setQuery changes the text, which reaches
     * onQueryTextChange and queues a search for it.
     */
    final void showSearch() {

        if (searchView != null) {

            searchView.setVisibility(View.VISIBLE);
            searchView.setOnQueryTextListener(this);

            searchView.setIconified(false);

            if (!pendingQuery.isEmpty()) {
                setQueryText(pendingQuery);
            }

            searchView.requestFocus();
        }
    }

    /**
     * Sets the text without submitting it. Does nothing before bindSearchView.
     */
    private void setQueryText(String query) {

        if (searchView != null) {
            searchView.setQuery(query, false);
        }
    }

    /**
     * Cancels any queued search first. The text is cleared while the listener is still attached,
     * so onQueryTextChange sees an empty string and hides the results; only then is the listener
     * removed and the box iconified.
     */
    final void hideSearch() {

        if (searchView != null) {

            handler.removeCallbacks(searchRunnable);

            // Not through updateQuery, which slides a closed box open again.
            pendingQuery = "";
            setQueryText("");

            searchView.setOnQueryTextListener(null);
            searchView.setIconified(true);
        }
    }

    /**
     * Must run before showSearch or hideSearch can do anything, because both skip their work while
     * searchView is null. The searchable configuration is applied only when the system search
     * service is available.
     */
    final void bindSearchView(SearchView searchView) {

        this.searchView = searchView;

        this.searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.searchView.setQueryHint(activity.getString(R.string.search_view_hint_text));

        final SearchManager manager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);

        if (manager != null) {

            SearchableInfo info = manager.getSearchableInfo(activity.getComponentName());

            this.searchView.setSearchableInfo(info);
        }
    }

    /**
     * Opens the full result list for one category and then closes the search UI. It runs only when
     * connected and when cat parses in base 10 to a positive int: "3" passes, while "0", blank or
     * null does nothing.
     */
    final void performSearch(String cat, int playerVersion, SqueezeCmd server, String resultsMode, String resultsMenu, String menuContext,
            String queryString, Object... targetCmd) {

        if (serverManager != null && ServerManager.isConnected() && cat != null && !cat.trim().isEmpty() && Integer.valueOf(cat, 10).intValue() > 0) {

            HashMap<String, Object> commandParams = new HashMap<>();
            HashMap<String, Object> params = new HashMap<>();

            // Older servers use the menu based search command, newer ones browselibrary
            if (playerVersion < 760) {

                params.put("menu_all", 1);
                params.put("party", "");

                if (resultsMode != null) {
                    params.put("_searchType", resultsMode);
                }

                params.put("menu", resultsMenu);

                if (menuContext != null) {
                    params.put("menuStyle", menuContext);
                }

                commandParams.put("cmd", targetCmd);

            } else {

                params.put("menu", "browselibrary");
                params.put("mode", resultsMode);

                commandParams.put("cmd", new Object[] { "browselibrary", "items" });
            }

            // Both branches search for the last non-empty typed text. queryString only goes into
            // infoParams under text.
            params.put("search", searchText);

            commandParams.put("params", params);

            HashMap<String, Object> infoParams = new HashMap<>();

            infoParams.put("text", queryString);

            ContentListFragment.openList(activity, server, category, null, commandParams, infoParams, -1, null);

            // If this object is the item's expand listener, collapsing an expanded action view
            // runs onMenuItemActionCollapse, which closes the header menu and calls hideSearch.
            // Otherwise the slide is collapsed directly and the panel controller is hidden.
            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {

                searchMenuItem.collapseActionView();

            } else {

                collapseSearch();
                navigator.hidePanelController();
            }
        }
    }

    /**
     * Always records the request, but touches menuView only when its shown state differs. This
     * keeps repeated per-keystroke calls from resetting the panel. On a SearchMenuView, the
     * library rows are shown only when serverId is 0, matching the queries searchRunnable sends.
     */
    final void setResultsVisible(boolean visible) {

        resultsVisible = visible;

        if (menuView != null && menuView.isShown() != visible) {

            menuView.setVisible(visible);

            if (menuView instanceof SearchMenuView && serverManager != null) {

                SqueezeCmd server = ServerManager.getSqueezeCmd();

                if (server != null) {
                    ((SearchMenuView)menuView).setItemsVisibility(server.serverId == 0 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Returning true marks the submit as handled, so SearchView does not launch its own search.
     * Dropping focus is all that happens here.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        searchView.clearFocus();
        return true;
    }

    /**
     * The debounce point: each change cancels the queued search. Non-empty text shows the results
     * and requeues the search; empty text hides them and leaves searchText unchanged. Before
     * serverManager is set nothing happens, but true is still returned.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {

        if (serverManager != null) {

            handler.removeCallbacks(searchRunnable);

            if (newText.length() > 0) {
                setResultsVisible(true);
                searchText = newText;
                handler.postDelayed(searchRunnable, 500);
            } else {
                setResultsVisible(false);
            }

        }

        return true;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Lets a plain text field feed the same debounce path as the SearchView listener.
     */
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        onQueryTextChange(s.toString());
    }

    @Override
    public final void afterTextChanged(Editable s) {}

    /**
     * Stores the text first. A closed slide (fraction 0) is started opening, and the text waits in
     * pendingQuery for showSearch. If the slide is already open or there is no animator, the text
     * goes into the box at once.
     */
    final void updateQuery(String text) {

        pendingQuery = text;

        if (serverManager != null) {

            if (slideAnimator != null && slideAnimator.getAnimatedFraction() == 0F) {

                slideAnimator.start();

            } else {
                setQueryText(pendingQuery);
            }
        }
    }

    /**
     * Hides the results, then returns true only when it starts reversing an open slide. With the
     * slide closed it collapses the menu item and returns false, and it also returns false when
     * there is no animator.
     */
    final boolean collapseSearch() {

        setResultsVisible(false);

        if (slideAnimator != null) {

            if (slideAnimator.getAnimatedFraction() > 0F) {

                slideAnimator.reverse();

                return true;

            } else if (searchMenuItem != null) {

                searchMenuItem.collapseActionView();
            }
        }

        return false;
    }

    /**
     * Returning true lets the collapse go ahead.
     */
    @Override
    public final boolean onMenuItemActionCollapse(MenuItem item) {

        navigator.closeHeaderMenu();

        hideSearch();

        return true;
    }

    /**
     * Returning false while disconnected stops the action view from expanding, so the search
     * cannot open without a server.
     */
    @Override
    public final boolean onMenuItemActionExpand(MenuItem item) {

        if (serverManager == null || !ServerManager.isConnected()) {
            return false;
        }

        navigator.closeHeaderMenu();

        showSearch();

        return true;
    }

}
