/*
 * Controls the header of the album jukebox screen: the grid orientation, album info, tile size,
 * sort and playlist layout buttons, the album jump button and the album search field. Each option
 * button opens a popup menu whose checked item comes from a stored preference. A choice in that
 * menu is sent as a local broadcast asking for the change. When the matching "changed" broadcast
 * comes back, the button icon is refreshed by reading the preference again. Search text is
 * debounced and broadcast after a pause. The constructor registers the receiver, and release must
 * be called to unregister it and to stop any pending search from being sent.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A single instance acts as the click listener for the header buttons, the item listener for every
 * popup it opens, the query listener for the search view and the receiver for the change notices,
 * so each callback dispatches on view id, item id or action.
 */
public final class AlbumJukeboxController extends BroadcastReceiver implements
        View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        SearchView.OnQueryTextListener {
    /**
     * Set by release and checked by searchRunnable, so a search posted before release is not
     * broadcast afterwards; the runnable itself stays queued on the handler.
     */
    private boolean released = false;
    private final Context context;
    private final SharedPreferences prefs;
    private final LocalBroadcastManager localBroadcastManager;
    final View header, rootView;
    private final ImageButton gridOrientationButton, albumInfoButton, tileSizeButton, sortButton, playlistLayoutButton;
    private final SearchView albumSearchView;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object; it is used
     * both for restoring the saved query and for debouncing the search.
     */
    private Handler handler = new Handler();
    // Set while the restored search string is put back into the search view
    private boolean ignoreQueryChange = false;
    /**
     * Holds the latest search text, taken from the saved value or from each change that is not
     * ignored; the debounced broadcast sends whatever this holds when it fires.
     */
    String albumSearchString;
    private final View albumJumpButton;

    /**
     * A null or empty savedAlbumSearchString means nothing is restored; every option button starts
     * at the image level stored under its preference key, defaulting to 0.
     */
    AlbumJukeboxController(View view, Activity activity, LocalBroadcastManager localBroadcastManager,
                           SharedPreferences prefs, View.OnClickListener commonCallback, String savedAlbumSearchString) {
        context = activity;
        this.prefs = prefs;
        this.localBroadcastManager = localBroadcastManager;
        rootView = view;
        header = view.findViewById(R.id.header);
        gridOrientationButton = view.findViewById(R.id.grid_orientation_button);
        gridOrientationButton.setOnClickListener(this);
        // The stored int is used directly as the drawable level, so the icon shows the option that
        // is currently chosen.
        gridOrientationButton.setImageLevel(this.prefs.getInt("jukeboxGridOrientation", 0));
        albumInfoButton = view.findViewById(R.id.album_info_button);
        albumInfoButton.setOnClickListener(this);
        albumInfoButton.setImageLevel(this.prefs.getInt("jukeboxAlbumInfoType", 0));
        tileSizeButton = view.findViewById(R.id.tile_size_button);
        tileSizeButton.setOnClickListener(this);
        tileSizeButton.setImageLevel(this.prefs.getInt("jukeboxAlbumTileSize", 0));
        sortButton = view.findViewById(R.id.sort_button);
        sortButton.setOnClickListener(this);
        sortButton.setImageLevel(this.prefs.getInt("jukeboxAlbumSort", 0));
        playlistLayoutButton = view.findViewById(R.id.playlist_layout_button);
        playlistLayoutButton.setOnClickListener(this);
        playlistLayoutButton.setImageLevel(this.prefs.getInt("jukeboxPlaylistLayout", 0));
        albumSearchView = view.findViewById(R.id.jukebox_album_search);
        albumSearchView.setOnQueryTextListener(this);
        // With IME_ACTION_DONE the keyboard offers Done, and submitting only clears focus, because
        // searching is driven by text changes.
        albumSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        final String searchString = savedAlbumSearchString;
        if (searchString != null && !searchString.isEmpty()) {
            albumSearchString = searchString;
            // The flag is set before setIconified and the posted setQuery, so the change callbacks
            // they cause do not start a new search; onQueryTextChange clears it once non-empty
            // text, the restored string, arrives.
            ignoreQueryChange = true;
            albumSearchView.setIconified(false);
            // The setQuery call is posted instead of made directly, so it runs on a later pass of
            // the looper, after the view has been expanded and the constructor has returned.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    albumSearchView.setQuery(searchString, false);
                }
            });
        }
        albumJumpButton = view.findViewById(R.id.album_jump_button);
        albumJumpButton.setOnClickListener(this);
        final View playlistButton = view.findViewById(R.id.playlist_button);
        // Some layouts have no playlist button, so findViewById returns null; when the button
        // exists it goes to commonCallback, not to this controller.
        if (playlistButton != null) {
            playlistButton.setOnClickListener(commonCallback);
        }
        IntentFilter intentFilter = new IntentFilter("com.garmerex.android.squeezectrl.AlbumGridFragment.TILE_SIZE_CHANGED");
        intentFilter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.SORT_CHANGED");
        intentFilter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED");
        intentFilter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED");
        intentFilter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.PLAYLIST_LAYOUT_CHANGED");
        // The receiver stays registered for the five changed actions until release is called.
        this.localBroadcastManager.registerReceiver(this, intentFilter);
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        albumSearchView.clearFocus();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        if (ignoreQueryChange) {
            if (newText != null && !newText.isEmpty()) {
                ignoreQueryChange = false;
            }
            // While ignoring, empty-text callbacks leave the flag set and the stored string
            // unchanged, and nothing is scheduled.
            return false;
        }
        handler.removeCallbacks(searchRunnable);
        albumSearchString = newText;
        handler.postDelayed(searchRunnable, 600);
        return true;
    }

    /**
     * Call this once when the header goes away, so that no changed broadcast reaches detached
     * views and no queued search is sent.
     */
    final void release() {
        released = true;
        localBroadcastManager.unregisterReceiver(this);
    }

    @Override
    public final void onClick(View v) {
        PopupMenu popup;
        Menu menu;
        String key;
        SharedPreferences sharedPreferences;
        // Each option case builds a new popup with this controller as its listener and picks the
        // preference key. The jump button and unknown ids return early, so popup, menu and key are
        // always assigned when the shared tail runs.
        switch (v.getId()) {
            case R.id.grid_orientation_button:
                popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.grid_orientation);
                menu = popup.getMenu();
                sharedPreferences = prefs;
                key = "jukeboxGridOrientation";
                break;
            case R.id.sort_button:
                popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.album_sort);
                menu = popup.getMenu();
                sharedPreferences = prefs;
                key = "jukeboxAlbumSort";
                break;
            case R.id.album_info_button:
                popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.album_info);
                menu = popup.getMenu();
                sharedPreferences = prefs;
                key = "jukeboxAlbumInfoType";
                break;
            case R.id.tile_size_button:
                popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.tile_size);
                menu = popup.getMenu();
                sharedPreferences = prefs;
                key = "jukeboxAlbumTileSize";
                break;
            case R.id.playlist_layout_button:
                popup = new PopupMenu(context, v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.playlist_layout);
                menu = popup.getMenu();
                sharedPreferences = prefs;
                key = "jukeboxPlaylistLayout";
                break;
            case R.id.album_jump_button:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_JUMP_DIALOG"));
                return;
            default:
                return;
        }
        // The stored int is the position of the item to check; for example jukeboxAlbumSort = 2
        // checks the third item of the sort menu. The value must therefore lie within the inflated
        // menu's item count.
        menu.getItem(sharedPreferences.getInt(key, 0)).setChecked(true);
        popup.show();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Items only broadcast a change request; this class never writes preferences, and icons
        // change only when onReceive gets the matching changed action.
        switch (item.getItemId()) {
            case R.id.vertical_grid:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION")
                        .putExtra("orientation", 1));
                return true;
            case R.id.horizontal_grid:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION")
                        .putExtra("orientation", 0));
                return true;
            case R.id.tile_small:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_TILE_SIZE").
                        putExtra("size", 0));
                return true;
            case R.id.tile_medium:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_TILE_SIZE")
                        .putExtra("size", 1));
                return true;
            case R.id.tile_large:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_TILE_SIZE")
                        .putExtra("size", 2));
                return true;
            case R.id.sort_by_artist:
                // The album jump button is shown for artist and album sorting and hidden for the
                // "new" sort.
                albumJumpButton.setVisibility(View.VISIBLE);
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_SORT")
                        .putExtra("type", 0));
                return true;
            case R.id.sort_by_album:
                albumJumpButton.setVisibility(View.VISIBLE);
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_SORT")
                        .putExtra("type", 1));
                return true;
            case R.id.sort_by_new:
                albumJumpButton.setVisibility(View.GONE);
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_SORT")
                        .putExtra("type", 2));
                return true;
            case R.id.album_info_none:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE")
                        .putExtra("type", 0));
                return true;
            case R.id.album_info_album:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE")
                        .putExtra("type", 1));
                return true;
            case R.id.album_info_artist:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE")
                        .putExtra("type", 2));
                return true;
            case R.id.album_info_artist_and_album:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE")
                        .putExtra("type", 3));
                return true;
            case R.id.sliding_playlist:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_PLAYLIST_LAYOUT")
                        .putExtra("type", 0));
                return true;
            case R.id.fixed_playlist:
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_PLAYLIST_LAYOUT")
                        .putExtra("type", 1));
                return true;
            default:
                // Ids not handled here return false, leaving the item unconsumed.
                return false;
        }
    }

    /**
     * Instance field initializers run before the constructor body whatever their position, so this
     * runnable exists before any query callback can post it. It reads albumSearchString when it
     * runs, not when it was posted.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!released) {
                localBroadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.JUKEBOX_ALBUM_SEARCH")
                        .putExtra("albumSearchString", albumSearchString));
            }
        }
    };

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only the five registered actions arrive here, and any other action changes nothing. Each
        // case reads the preference instead of an intent extra, which keeps the icon in line with
        // the stored value.
        switch (intent.getAction()) {
            case "com.garmerex.android.squeezectrl.AlbumGridFragment.SORT_CHANGED":
                sortButton.setImageLevel(prefs.getInt("jukeboxAlbumSort", 0));
                break;
            case "com.garmerex.android.squeezectrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED":
                gridOrientationButton.setImageLevel(prefs.getInt("jukeboxGridOrientation", 0));
                break;
            case "com.garmerex.android.squeezectrl.AlbumGridFragment.TILE_SIZE_CHANGED":
                tileSizeButton.setImageLevel(prefs.getInt("jukeboxAlbumTileSize", 0));
                break;
            case "com.garmerex.android.squeezectrl.AlbumGridFragment.PLAYLIST_LAYOUT_CHANGED":
                playlistLayoutButton.setImageLevel(prefs.getInt("jukeboxPlaylistLayout", 0));
                break;
            case "com.garmerex.android.squeezectrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED":
                albumInfoButton.setImageLevel(prefs.getInt("jukeboxAlbumInfoType", 0));
                break;
        }
    }
}
