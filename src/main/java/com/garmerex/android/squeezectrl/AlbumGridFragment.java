/*
 * Shows the server's albums as a grid of cover tiles that fills in a page at a time. albums holds
 * one slot per album in the current list, and each slot stays null until loaded; refreshGrid or
 * the search callback sizes the list to the total. onPageRequested maps an adapter page to an
 * album range for the selection tracker, onInserted asks the server for a start and count, and
 * albumPageCallback writes the reply into those slots, with listNumber tying each reply to the
 * list it was asked for. The service is bound 100 ms after onResume and unbound in onPause, and
 * the instance lock plus the detached flag keep those steps in order. Broadcasts drive refreshes,
 * setting changes, dialogs and the volume maximum.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.a.RecyclerTapListener;
import com.garmerex.android.squeezectrl.a.ScrollListener;
import com.garmerex.android.squeezectrl.adapter.AlbumGridAdapter;
import com.garmerex.android.squeezectrl.adapter.SectionIndexedAdapter;
import com.garmerex.android.squeezectrl.dialog.AlbumJumpPopup;
import com.garmerex.android.squeezectrl.dialog.AlbumPopup;
import com.garmerex.android.squeezectrl.server.ServerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AlbumGridFragment extends androidx.fragment.app.Fragment implements RecyclerTapListener.TapCallback, SectionIndexedAdapter.PageLoadListener, SelectionTracker.Callback {

    private static final String TAG = "AlbumGridFragment";
    /**
     * Albums per page; onCreateView gives the paging adapter this same size.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Passed to the SelectionTracker constructor in onCreate.
     */
    private static final int MAX_CACHED_PAGES = 100;

    /**
     * Set in onServiceConnected and cleared in onPause; refreshGrid, onInserted and the volume
     * target all treat null as not connected.
     */
    protected ServerManager serverManager;
    private SectionIndexedAdapter adapter;

    private GestureDetector gestureDetector;
    /**
     * Stays -1 until a VOLUME_CHANGED broadcast for the current player arrives; while it is
     * negative, getDuration falls back to the defaultMaxVolume resource.
     */
    private int maxVolume = -1;
    private ScrollListener volumeListener;
    private View.OnTouchListener touchListener;

    /**
     * Static, so all instances share it; callbacks post adapter notifications through it and
     * onResume delays the bind with it.
     */
    private final static Handler handler = new Handler();
    /**
     * The same list object is handed to tileAdapter in onCreate, so the list is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<Object> albums;
    /**
     * Replaced by every album response; each entry is an array whose [0] is a label and whose [1]
     * is the number of albums under it, read by the jump dialog and JUMPLIST_SELECT.
     */
    private Object[] indexList;
    private GridLayoutManager layoutManager;
    AlbumGridAdapter tileAdapter;
    /**
     * Indexed by the jukeboxAlbumTileSize preference, so that preference must be 0, 1 or 2;
     * refreshGrid fills all three arrays while layoutDone is false.
     */
    private final int[] columnCounts = new int[3];
    private final int[] tileWidths = new int[3];
    private final int[] tileHeights = new int[3];
    /**
     * Pixel size asked of the server for the small artwork URL; starts at 100 dp and is set to the
     * chosen tile height by refreshGrid.
     */
    private int tileSize = (int) (100 * SqueezeCtrl.density);
    protected boolean bound;
    /**
     * While false, the next refreshGrid recomputes all tile sizes; an orientation change sets it
     * back to false.
     */
    private boolean layoutDone = false;
    private int gridOrientation = 0;
    /**
     * Null means browse all albums; a non-null value makes refreshGrid and onInserted send search
     * requests.
     */
    private String searchString = null;
    /**
     * True from onPause until onResume; read under the instance lock by the delayed bind and by
     * onServiceConnected.
     */
    private boolean detached = false;
    /**
     * Moves on each time albums is cleared. A page carries the number it was asked under, and a
     * page asked for an earlier list is dropped.
     */
    private volatile int listNumber = 0;

    private SharedPreferences prefs;
    private LocalBroadcastManager broadcastManager;
    private IntentFilter filter;
    private SelectionTracker rangeNotifier;

    /**
     * Maps the sort preference to a server sort term: 1 gives album, 2 gives new, and 0 or any
     * other value gives artflow.
     */
    private String sortOrder() {
        String sortOrder;
        switch (prefs.getInt("jukeboxAlbumSort", 0)) {
            case 1:
                sortOrder = "sort:album";
                break;
            case 2:
                sortOrder = "sort:new";
                break;
            default:
                sortOrder = "sort:artflow";
        }

        return sortOrder;
    }

    /**
     * Needs volumeListener, layoutManager, tileAdapter and adapter to exist, so it only works once
     * onCreateView has run; resetting adapter drops its page state so paging restarts along the
     * new axis.
     */
    private void applyGridOrientation(int orientation) {
        gridOrientation = orientation;
        volumeListener.setDirection(gridOrientation);
        // 1 = vertical, 0 = horizontal
        layoutManager.setOrientation(gridOrientation > 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL);
        tileAdapter.leadingRows = gridOrientation;
        adapter.reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid is built in code: the touch listener feeds volume gestures and the tap listener
        // routes taps to onItemTap.
        RecyclerView v = new RecyclerView(getActivity());
        v.setOnTouchListener(touchListener);
        v.addOnItemTouchListener(new RecyclerTapListener(getActivity(), this));
        v.setLayoutManager(layoutManager);
        // The paging adapter wraps tileAdapter and reports page requests back to this fragment.
        adapter = new SectionIndexedAdapter(tileAdapter, this);
        // Page size must match PAGE_SIZE, which onPageRequested receives as its pageSize.
        adapter.preloadPages = 1;
        adapter.pageSize = PAGE_SIZE;
        v.setAdapter(adapter);

        ViewGroup gridcont = (ViewGroup)inflater.inflate(R.layout.album_grid, container, false);
        gridcont.addView(v);
        // gridOrientation starts at 0, so this call sets the layout manager's orientation and the
        // adapter state even when the saved value is also 0.
        applyGridOrientation(prefs.getInt("jukeboxGridOrientation", 0));
        return gridcont;
    }

    @Override
    public void onPageRequested(long pageNum, int pageSize, boolean upward) {
        // With no slots there is no range to ask for, and the modulo below would divide by zero.
        if (albums.size() == 0)
            return;

        // The wrapped start of the requested page is (pageNum * pageSize) mod the album count,
        // shifted to be non-negative. With 25 albums and pageSize 10: pageNum 3 gives 30 % 25 =
        // 5, so the range is 5..15; pageNum -1 gives -10, plus 25 is 15, and the end is clamped
        // to 25. The remainder lies strictly between -size and size, so the int cast cannot
        // overflow.
        int start = (int) ((pageNum * pageSize) % albums.size());
        if (start < 0) {
            start += albums.size();
        }
        int end = start + pageSize;
        if (end > albums.size()) {
            end = albums.size();
        }
        // A page that runs past the end is cut short at the album count instead of wrapping to the
        // start.
        rangeNotifier.extendSelection(start, end, upward);
    }

    // Callback for a normal page request
    private final SqueezeCmd.ResponseCallback albumPageCallback = new SqueezeCmd.ResponseCallback() {
        @Override
        public void onSuccess(Object response, Object cbData) {
            Object[] pageData = (Object[])cbData;
            final Map responseMap = (Map)response;
            // Asked for before a disconnect, a new search or a new total cleared the list: its
            // albums belong to no slot of the list now.
            if ((Integer) pageData[2] != listNumber) {
                return;
            }

            if ((responseMap != null) && (responseMap.get("albums_loop") != null)) {

                final Object[] albumList = (Object[]) responseMap.get("albums_loop");
                // indexList is replaced even when the page comes from a search, so the jump list
                // follows the latest reply.
                indexList = (Object[]) responseMap.get("indexList");

                // The layout of cbData is fixed by the array built in onInserted: [0] is the start
                // offset, [1] is the server URL and [2] the list number. Both places must change
                // together.
                int offset = (Integer)pageData[0];
                String url = (String)pageData[1];
                if (albumList != null) {
                    for (int x = 0; x < albumList.length; ++x) {
                        // Each entry is a map from the server; two artwork URLs are added to it
                        // before it is stored.
                        HashMap r = (HashMap)albumList[x];
                        if (r != null) {
                            // The large artwork goes to the popup at largeIconSize square; the
                            // small one uses tileSize, so a tile size change only affects pages
                            // loaded after it.
                            r.put("iconLarge", SqueezeUtils.buildArtworkUrl(url, r, SqueezeCtrl.largeIconSize, SqueezeCtrl.largeIconSize, "o"));
                            r.put("icon", SqueezeUtils.buildArtworkUrl(url, r, tileSize, tileSize, null));
                        }
                        // The list must already hold a slot for offset + x. refreshGrid and
                        // albumsCallback fill it with nulls up to the total count before any page
                        // of that list is asked for. A null entry is still stored, so that slot
                        // stays empty and onItemTap ignores it.
                        albums.set(offset + x, r);
                    }

                    // The whole adapter is redrawn through the handler; the null check covers a
                    // fragment whose adapter is gone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tileAdapter != null) {
                                tileAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }

        @Override
        public boolean onFailure(final Object response, final Object cbData) {
            // Nothing is written on failure, so that page's slots stay null and their tiles show
            // as not loaded.
            return false;
        }
    };


    // Callback for a search request, which also returns the total number of matches
    private final SqueezeCmd.ResponseCallback albumsCallback = new SqueezeCmd.ResponseCallback() {
        @Override
        public void onSuccess(Object response, Object cbData) {
            final Map responseMap = (Map)response;
            listNumber++;
            albums.clear();
            if ((responseMap != null) && (responseMap.get("albums_loop") != null)) {

                int albumCount = SqueezeUtils.asInt(responseMap.get("count"), albums.size());
                // The null slots reserve room for every match, so pages asked for later have a
                // slot at their offset. Example: 250 matches with 100 returned gives 250 slots
                // with 0..99 filled, and the tracker is reset with 250 and 100.
                albums.addAll(Arrays.asList(new Object[albumCount]));

                final Object[] albumList = (Object[]) responseMap.get("albums_loop");
                indexList = (Object[]) responseMap.get("indexList");

                if (albumList != null) {
                    // Tell the tracker the total count and how many albums are already loaded
                    rangeNotifier.reset(albums.size(), albumList.length);

                    // Here cbData is the plain base URL passed by refreshGrid, not the array that
                    // onInserted builds.
                    String serverURL = (String)cbData;
                    for (int x = 0; x < albumList.length; ++x) {
                        HashMap r = (HashMap)albumList[x];
                        if (r != null) {
                            r.put("iconLarge", SqueezeUtils.buildArtworkUrl(serverURL, r, SqueezeCtrl.largeIconSize, SqueezeCtrl.largeIconSize, "o"));
                            r.put("icon", SqueezeUtils.buildArtworkUrl(serverURL, r, tileSize, tileSize, null));
                        }
                        albums.set(x, r);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tileAdapter != null) {
                                tileAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            } else {
                // A reply without albums_loop leaves the list empty and tells the tracker there is
                // nothing to page.
                rangeNotifier.reset(0, 0);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tileAdapter != null) {
                            tileAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        @Override
        public boolean onFailure(final Object response, final Object cbData) {
            return false;
        }
    };

    /**
     * Delivers the ServerManager after the delayed bind in onResume; once connected, the grid
     * refreshes without forcing.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This uses the same lock as onPause() and refreshGrid. If onPause() has already set detached, the
            // connection must not install a server manager or start a refresh.
            synchronized (AlbumGridFragment.this) {
                if (detached) {
                    return;
                }
                ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
                serverManager = binder.getServerManager();
                bound = true;
                refreshGrid(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e(TAG, "onServiceDisconnected");
            // Only bound is cleared; serverManager stays set until onPause, so requests may still
            // be attempted until then.
            bound = false;
        }
    };

    @Override
    public void onItemTap(View view, int position) {
        if ((position < 0) || (position >= albums.size())) {
            return;
        }

        Map itemData = (HashMap)albums.get(position);
        if (itemData == null) {
            return;
        }

        // The id is sent as text, and the large artwork URL is the one added when the page was
        // loaded.
        AlbumPopup.newInstance((String) itemData.get("album"),
                (String) itemData.get("artist"),
                itemData.get("iconLarge"),
                String.valueOf(itemData.get("id")))
                .show(getFragmentManager(), "album_popup");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rangeNotifier = new SelectionTracker(this, MAX_CACHED_PAGES);

        if (savedInstanceState != null) {
            searchString = savedInstanceState.getString("albumGridSearchString");
        }

        // Must exist before tileAdapter is built below, since the adapter is given this list.
        albums = new ArrayList<>();

        prefs = PreferenceHelper.getPreferences(getActivity());
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Listens for server events, setting and dialog requests aimed at this grid, and volume
        // changes; it is registered only between onResume and onPause.
        filter = new IntentFilter();
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.RCVD_SERVER_STATUS");
        filter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_SORT");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_TILE_SIZE");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_INFO_DIALOG");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_JUMP_DIALOG");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.JUMPLIST_SELECT");
        filter.addAction("com.garmerex.android.squeezectrl.AlbumGridFragment.JUKEBOX_ALBUM_SEARCH");
        filter.addAction("com.garmerex.android.squeezectrl.VOLUME_CHANGED");

        layoutManager = new GridLayoutManager(getActivity(), 1);
        tileAdapter = new AlbumGridAdapter(getActivity(), (int) (100 * SqueezeCtrl.density), albums);

        // Turns scroll gestures on the grid into volume changes: the range is the player's maximum
        // volume, the position is the current volume, and a seek is sent as an INTERNAL_VOLUME
        // broadcast.
        volumeListener = new ScrollListener(SqueezeCtrl.density, new ScrollListener.ScrollTarget() {
            @Override
            public int getDuration() {
                return (maxVolume < 0) ? requireContext().getResources().getInteger(R.integer.defaultMaxVolume) : maxVolume;
            }

            @Override
            public int getPosition() {
                // -1 while not bound, since there is no server to ask.
                return (serverManager != null) ? ServerManager.getCurrentVolume() : -1;
            }

            @Override
            public void seekTo(int position) {
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUME").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER").putExtra("value", position));
            }

            @Override
            public boolean isEnabled() {
                // Gestures change the volume only while bound and while the jukeboxTouchVolume
                // preference, true by default, allows it.
                return (serverManager != null) && prefs.getBoolean("jukeboxTouchVolume", true);
            }
        });
        gestureDetector = new GestureDetector(getActivity(), volumeListener);

        // Once the gesture detector consumes any event of a touch, every later event of that touch
        // is consumed too, so the RecyclerView does not also scroll; ACTION_DOWN starts each touch
        // afresh.
        touchListener = new View.OnTouchListener() {
            private boolean handled = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    handled = false;
                }
                if (gestureDetector.onTouchEvent(event)) {
                    handled = true;
                }
                return handled || v.onTouchEvent(event);
            }
        };
    }

    /**
     * Synchronized with onPause and onServiceConnected. It reapplies the orientation if the
     * preference changed, sizes the tiles, sets the title, and then either sends a search, resizes
     * the list to the server's total, or empties it.
     */
    protected synchronized void refreshGrid(boolean force) {
        if (serverManager == null) {
            return;
        }

        // The preference may have been changed by the CHANGE_GRID_ORIENTATION broadcast; any
        // change also forces the tile sizes to be recomputed.
        int newOrientation = prefs.getInt("jukeboxGridOrientation", 0);
        if (gridOrientation != newOrientation) {
            applyGridOrientation(newOrientation);
            layoutDone = false;
        }

        if (!layoutDone) {
            layoutDone = true;

            Activity activity = getActivity();

            Rect rectangle = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            // Height of the area above the visible frame, such as a status bar, in dp.
            int topPadding = (int) (rectangle.top / SqueezeCtrl.density);

            // Room for an on-screen navigation bar, unless the device has hardware keys
            int bottomPadding = 48;
            if (ViewConfiguration.get(activity).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
                bottomPadding = 0;
            }

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            // Available grid area in dp
            boolean portrait = size.x < size.y;
            float screenWidth = size.x / SqueezeCtrl.density;
            // gridWidth is the extent across which spans are laid out: for a horizontal grid that
            // is the screen height less the top padding and 96 dp; the vertical branch below swaps
            // in the screen width.
            int gridWidth = (int) (size.y / SqueezeCtrl.density) - (topPadding + 96);
            bottomPadding += 96;
            int gridHeight = (int) screenWidth - (bottomPadding + topPadding);
            if (prefs.getInt("jukeboxPlaylistLayout", 0) == 1) {
                // With playlist layout 1, 320 dp of width is taken off before the
                // vertical-orientation branch reads screenWidth.
                screenWidth -= 320.0F;
            }
            int spacing = 5;

            // Scale factor for the number of tiles per row
            float aspect = 1.0F;
            // For a vertical grid the spans run across the screen width, and aspect scales the
            // base column counts by how much wider that is than the other extent.
            if (gridOrientation > 0) {
                int width = (int) screenWidth;
                if (portrait) {
                    gridWidth = gridHeight;
                }
                aspect = screenWidth / gridWidth;
                gridHeight = gridWidth;
                gridWidth = width;
            } else if (portrait) {
                // Example: a portrait 800x1280 screen at density 1 with a 24 dp top gives
                // gridWidth 1280 - 120 = 1160 and gridHeight 800 - 168 = 632, so aspect is about
                // 1.84 and the base of 4 becomes 7 spans.
                aspect = (float) gridWidth / gridHeight;
            } else {
                gridHeight = gridWidth;
            }

            // Base counts of 4, 3 and 2 are scaled by aspect and rounded to the nearest whole
            // number.
            int columns = (int) (4f * aspect + .5f);
            columnCounts[0] = columns;
            // The division here is integer division and happens before the float cast, so widths
            // are truncated in dp and then scaled. Example: gridWidth 600, 6 columns, spacing 5
            // gives (600 - 7*5) / 6 = 94 dp per tile.
            tileWidths[0] = (int) (((float) ((gridWidth - ((columns + 1) * spacing)) / columns)) * SqueezeCtrl.density);
            // The 25, 20 and 15 dp subtracted for 4, 3 and 2 tiles are the 5 dp spacing for each
            // of the gaps around those tiles.
            tileHeights[0] = (int) (((float) ((gridHeight - 25) / 4)) * SqueezeCtrl.density);

            columns = (int) (3f * aspect + .5f);
            columnCounts[1] = columns;
            tileWidths[1] = (int) (((float) ((gridWidth - ((columns + 1) * spacing)) / columns)) * SqueezeCtrl.density);
            tileHeights[1] = (int) (((float) ((gridHeight - 20) / 3)) * SqueezeCtrl.density);

            columns = (int) (2f * aspect + .5f);
            columnCounts[2] = columns;
            tileWidths[2] = (int) (((float) ((gridWidth - ((columns + 1) * spacing)) / columns)) * SqueezeCtrl.density);
            tileHeights[2] = (int) (((float) ((gridHeight - 15) / 2)) * SqueezeCtrl.density);
        }

        int albumTileSize = prefs.getInt("jukeboxAlbumTileSize", 0);
        // The tile height sets the artwork size asked of the server, and the tile width sets the
        // square cover size drawn.
        tileSize = tileHeights[albumTileSize];
        tileAdapter.coverSize = tileWidths[albumTileSize];
        if (AlbumGridAdapter.placeholderCover != null) {
            // The shared placeholder cover is resized to match, so empty tiles have the same size
            // as loaded ones.
            AlbumGridAdapter.placeholderCover.setBounds(new Rect(0, 0, tileAdapter.coverSize, tileAdapter.coverSize));
        }
        tileAdapter.spanCount = columnCounts[albumTileSize];
        layoutManager.setSpanCount(columnCounts[albumTileSize]);

        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        // With no command object there is no connection, so the title is blanked and the list is
        // emptied under a new list number.
        if (cmd == null) {
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", ""));
            listNumber++;
            albums.clear();
            rangeNotifier.clear();
            tileAdapter.notifyDataSetChanged();
            return;
        } else {
            // Mode 0 shows the server's name and mode 1 a fixed service name; any other mode
            // leaves the title unchanged.
            switch (ServerManager.connectionMode) {
                case 0:
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", ServerManager.getServerName()));
                    break;

                case 1:
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", "MySqueezebox.com"));
                    break;
            }
        }

        ServerStatus ss;
        if (searchString != null && !searchString.isEmpty()) {
            final String sortOrder = sortOrder();
            // Asks for the first 100 matches; albumsCallback rebuilds the list when the reply
            // arrives, so this branch returns without notifying the adapter.
            cmd.sendCommandWithData(cmd.getBaseUrl(), albumsCallback, new Object[]{"albums", 0, 100, "search:" + searchString, sortOrder, "tags:jalZ"});
            return;
        } else if ((ss = cmd.getServerStatus()) != null) {
            // The list is rebuilt only when the server's total differs or the caller forces it, so
            // a plain status update keeps the albums already loaded.
            if ((ss.infoTotalAlbums != albums.size()) || force) {
                listNumber++;
                albums.clear();
                albums.addAll(Arrays.asList(new Object[(int) (ss.infoTotalAlbums)]));
                // Tells the tracker the new total with no albums loaded yet, so the pages will be
                // asked for again.
                rangeNotifier.reset(albums.size(), 0);
            }
        } else {
            // Connected but with no server status yet: the list is emptied until a status arrives.
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", ""));
            listNumber++;
            albums.clear();
            rangeNotifier.clear();
        }

        tileAdapter.notifyDataSetChanged();
    }

    // Requests a range of albums from the server
    @Override
    public void onInserted(int start, int count) {
        if(serverManager == null) {
            return;
        }

        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) {
            return;
        }

        final String sortOrder = sortOrder();
        if (searchString != null) {
            // A search term is added while searchString is set, so pages continue the same search
            // that albumsCallback started.
            cmd.sendCommandWithData(new Object[]{start, cmd.getBaseUrl(), listNumber}, albumPageCallback, "albums", start, count, "search:" + searchString, sortOrder, "tags:jalZ");
        } else {
            cmd.sendCommandWithData(new Object[]{start, cmd.getBaseUrl(), listNumber}, albumPageCallback, "albums", start, count, sortOrder, "tags:jalZ");
        }
    }

    @Override
    public void onRemoved(int position) {
        // no action needed
    }

    @Override
    public void onResume() {
        super.onResume();

        detached = false;
        broadcastManager.registerReceiver(receiver, filter);
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_VOLUME").addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));

        if (!bound) {
            // The bind runs 100 ms later. detached is rechecked under the lock because onPause() may run
            // before the runnable does.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (AlbumGridFragment.this) {
                        if (!detached) {
                            Intent serviceIntent = new Intent(getActivity(), ServerManager.class);
                            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        }
                    }
                }
            }, 100);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This is restored in onCreate(Bundle) so a search survives recreation.
        outState.putString("albumGridSearchString", searchString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public synchronized void onPause() {
        detached = true;
        broadcastManager.unregisterReceiver(receiver);

        bound = false;
        try {
            // unbindService throws when the connection is not bound, for example when onPause runs
            // before the delayed bind, so the exception is swallowed.
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
            // the service may not be bound
        }

        serverManager = null;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The paging adapter is released with the view; albums, the tracker and tileAdapter remain
        // for the next view.
        super.onDestroyView();

        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * Handles the broadcasts in filter; each setting change is saved and acted on only when it
     * differs from the stored value, and is then confirmed with a matching CHANGED broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.garmerex.android.squeezectrl.RCVD_SERVER_STATUS":
                    // Not forced, so the list is rebuilt only if the server's album total changed.
                    refreshGrid(false);
                    break;

                case "com.garmerex.android.squeezectrl.SERVER_DISCONNECT":
                    // Moving listNumber on makes any page still in flight be dropped.
                    listNumber++;
                    albums.clear();
                    rangeNotifier.clear();
                    tileAdapter.notifyDataSetChanged();
                    break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_SORT": {
                    int sort = intent.getIntExtra("type", 0);
                    if (sort != prefs.getInt("jukeboxAlbumSort", 0)) {
                        prefs.edit().putInt("jukeboxAlbumSort", sort).apply();
                        // Forced, so the list is rebuilt and every page is fetched again in the
                        // new order.
                        refreshGrid(true);
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.SORT_CHANGED"));
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_GRID_ORIENTATION": {
                    int orientation = intent.getIntExtra("orientation", 0);
                    if (orientation != prefs.getInt("jukeboxGridOrientation", 0)) {
                        prefs.edit().putInt("jukeboxGridOrientation", orientation).apply();
                        // refreshGrid sees the new value, reapplies the orientation and recomputes
                        // the tile sizes.
                        refreshGrid(true);
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.GRID_ORIENTATION_CHANGED"));
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_TILE_SIZE": {
                    int size = intent.getIntExtra("size", 0);
                    if (size != prefs.getInt("jukeboxAlbumTileSize", 0)) {
                        prefs.edit().putInt("jukeboxAlbumTileSize", size).apply();
                        refreshGrid(true);
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.TILE_SIZE_CHANGED"));
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.CHANGE_ALBUM_INFO_TYPE": {
                    int infoType = intent.getIntExtra("type", 0);
                    if (infoType != prefs.getInt("jukeboxAlbumInfoType", 0)) {
                        prefs.edit().putInt("jukeboxAlbumInfoType", infoType).apply();
                        // Only a redraw is needed, since the albums themselves do not change.
                        tileAdapter.notifyDataSetChanged();
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.ALBUM_INFO_TYPE_CHANGED"));
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_INFO_DIALOG": {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        AlbumPopup.newInstance(extras)
                                .show(getFragmentManager(), "album_popup");
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_JUMP_DIALOG": {
                    if ((indexList == null) || (indexList.length <= 0)) {
                        break;
                    }

                    String tag;
                    // Sort 1 labels the jump list by album; sort 0 and any other value, including
                    // 2, label it by artist.
                    switch (prefs.getInt("jukeboxAlbumSort", 0)) {
                        default:
                        case 0:
                            tag = getString(R.string.artist);
                            break;

                        case 1:
                            tag = getString(R.string.album);
                            break;
                    }

                    ArrayList<String> utf8indexList = new ArrayList<>(indexList.length);
                    try {
                        for (final Object o : indexList) {
                            final String s = (String) ((Object[]) o)[0];
                            if (s != null) {
                                // Each label's characters are taken as ISO-8859-1 bytes and
                                // decoded again as UTF-8, so UTF-8 text that arrived as Latin-1
                                // characters reads correctly; a null label becomes a single space.
                                utf8indexList.add(new String(s.getBytes("ISO8859_1"), "UTF8"));
                            } else {
                                utf8indexList.add(" ");
                            }
                        }

                        AlbumJumpPopup.newInstance(tag, utf8indexList)
                                .show(getFragmentManager(), "album_jump");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.JUMPLIST_SELECT": {
                    if ((indexList == null) || !intent.hasExtra("index")) {
                        break;
                    }

                    // The target position is the sum of the counts of every earlier index entry.
                    // Example: counts 3, 5 and 2 with index 2 give 3 + 5 = 8; a negative index
                    // gives 0.
                    int index = intent.getIntExtra("index", 0);

                    if (index < indexList.length) {
                        int pos = 0;
                        for (int i = 0; i < index; ++i) {
                            pos += SqueezeUtils.asInt(((Object[])indexList[i])[1], 0);
                        }
                        // The paging adapter is moved to the position before the layout manager
                        // scrolls there.
                        adapter.jumpTo(pos);
                        layoutManager.scrollToPositionWithOffset(pos, 0);
                    }
                } break;

                case "com.garmerex.android.squeezectrl.AlbumGridFragment.JUKEBOX_ALBUM_SEARCH":
                    searchString = intent.getStringExtra("albumSearchString");
                    // A blank or whitespace-only search counts as no search, so the forced refresh
                    // falls back to browsing all albums.
                    if ((searchString != null) && (searchString.trim().isEmpty())) {
                        searchString = null;
                    }

                    refreshGrid(true);
                    break;

                case "com.garmerex.android.squeezectrl.VOLUME_CHANGED":
                    // Only the current player's maximum is kept; a missing extra sets it back to
                    // -1, which brings back the default.
                    if (intent.getBooleanExtra("isCurrentPlayer", false)) {
                        maxVolume = intent.getIntExtra("maxVolume", -1);
                    }
                    break;
            }
        }
    };
}
