/*
 * Shows the current and next track of the selected player with cover art, a rating, a per-track
 * context menu and, in the tablet landscape layout, a horizontal playlist strip. onResume()
 * registers eventReceiver on the local broadcast bus and binds ServerManager. Server and playlist
 * broadcasts then drive updateTrackInfo(), which works out texts and visibilities and posts them
 * to the handler so that views change on the thread that created the fragment. Menu items are
 * fetched from the server and cached in contextMenuAdapter, and track or playlist changes clear
 * that cache. onPause() sets detached, unregisters and unbinds, and posted runnables and image
 * callbacks check detached before touching views.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.adapter.SectionIndexedAdapter;
import com.garmerex.android.squeezectrl.adapter.PlaylistAdapter;
import com.garmerex.android.squeezectrl.dialog.CustomContextMenu;
import com.garmerex.android.squeezectrl.a.FlingListener;
import com.garmerex.android.squeezectrl.a.RecyclerTapListener;
import com.garmerex.android.squeezectrl.a.ScrollListener;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Besides being a Fragment, the class fills four callback roles. It takes raw touches on the now
 * playing view for the flick and volume gestures, taps on playlist strip rows, page requests from
 * the section-indexed playlist wrapper, and panel clicks from PanelController.
 */
@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class NowPlayingFragment extends androidx.fragment.app.Fragment
        implements View.OnTouchListener, RecyclerTapListener.TapCallback,
        SectionIndexedAdapter.PageLoadListener, PanelController.ViewListener {

    // This is static and shared by every instance. onActivityCreated() sets it, and until then the download entry
    // gets a null label.
    private static String downloadSongText;

    // True from onServiceConnected until onServiceDisconnected or onPause(). onResume() binds only
    // while it is false, and the playlist-change branch of eventReceiver resets and scrolls the
    // strip only while it is true.
    private boolean serviceBound;
    // Set only in onServiceConnected and never cleared in this class, so a non-null value means a
    // connection was made at some point. Several handlers test it before calling the static
    // ServerManager and PlaylistManager methods.
    private ServerManager serverManager;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServerManager.LocalBinder; any other IBinder would
            // throw ClassCastException here.
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            serverManager = binder.getServerManager();
            serviceBound = true;
            // Asks PlaylistManager for a change broadcast under this fragment's callback name. It
            // is the same request onResume() makes when the service is already bound, so both
            // binding and resuming end in one refresh.
            PlaylistManager.broadcastChange("com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK");
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("NowPlayingFragment", "onServiceDisconnected");
            // Only the bound flag drops here and serverManager keeps its last value, so the next
            // onResume() binds again.
            serviceBound = false;
        }
    };

    // Receives the large cover for the current track from the load started in updateTrackInfo().
    // Callbacks can arrive after onPause(), hence the detached check before any view is touched. A
    // null or recycled bitmap leaves both covers as they were.
    ImageLoadingListener coverLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loaded) {
            if (!detached && loaded != null && !loaded.isRecycled()) {
                if (coverArt != null) coverArt.setImageBitmap(loaded);
                if (coverArtAlt != null) {
                    // The alternate cover gets its own immutable copy of the bitmap rather than
                    // the same object. getConfig() may return null, and then no copy is made and
                    // coverArtAlt keeps its previous image.
                    Bitmap.Config config = loaded.getConfig();
                    if (config != null) {
                        coverArtAlt.setImageBitmap(loaded.copy(config, false));
                    }
                }
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // On failure each cover view shows its own placeholder resource sized for it.
            if (!detached) {
                if (coverArt != null) coverArt.setImageResource(R.drawable.no_cover);
                if (coverArtAlt != null) coverArtAlt.setImageResource(R.drawable.no_cover_medium);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };

    // Plays the same role as coverLoadListener for the small next-track cover. It touches only
    // nextCoverArt, which is null in layouts without a next-track area.
    ImageLoadingListener smallCoverLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loaded) {
            if (!detached && nextCoverArt != null) {
                nextCoverArt.setImageBitmap(loaded);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (!detached && nextCoverArt != null) {
                nextCoverArt.setImageResource(R.drawable.no_cover_small);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };

    // These view fields stay null in layouts that lack them. Which ones onCreateView sets depends
    // on tablet mode and orientation, so later code null-checks the optional ones before use. The
    // Alt views belong to the alternate track-info block of tablet layouts.
    ImageView coverArt, coverArtAlt, nextCoverArt;
    View nextTrack;
    TextView trackView, artistView, albumView, durationView, audioInfo;
    TextView trackAlt, artistAlt, albumAlt, durationAlt, audioInfoAlt;
    TextView nextTitle, nowPlayingSuffix;
    View trackInfo, trackInfoAlt, nextTrackArea;
    ViewGroup trackData;
    RelativeLayout playlistContainer;
    // The horizontal playlist strip exists only in the tablet landscape layout with an alternate
    // info block. Elsewhere these fields stay null, and the playlistAdapter null check in
    // eventReceiver skips the strip updates.
    private RecyclerView playlistView;
    private LinearLayoutManager layoutManager;
    private PlaylistAdapter playlistAdapter;
    private SectionIndexedAdapter playlistWrapper;
    private GestureDetector flickDetector;
    private GestureDetector volumeDetector;
    // Created with the no-argument constructor, so it posts to the looper of the thread that
    // constructed the fragment. updateTrackInfo() and the menu callbacks use it to move view work
    // onto that thread.
    private Handler handler = new Handler();
    ImageButton ratingsBar;
    // privatePrefs holds app-private data such as the tabletMode flag, and prefs holds user
    // settings from PreferenceHelper. Both are set in onCreate(Bundle) and read from onCreateView
    // onward.
    private SharedPreferences privatePrefs;
    SharedPreferences prefs;

    // This guards every posted Runnable and async callback against touching views after onPause().
    boolean detached = false;

    // optionsContainer is the panel that a ListMenu is built on in tablet landscape.
    // contextMenuAdapter caches the current track's menu items together with their server actions.
    // contextMenuCallback or a header menu return fills it, and track or playlist changes empty
    // it.
    ViewGroup optionsContainer;
    MenuItemList contextMenuAdapter;
    LocalBroadcastManager localBroadcast;
    // Built in onCreate(Bundle). onCreateView may add one more action to it before onResume()
    // registers it.
    private IntentFilter intentFilter;
    // onViewClick sets this when the right panel moves into or out of view. While it is true,
    // updateTrackInfo() hides the next-track entry and shows the playlist strip instead of the
    // alternate info block.
    boolean rightPanelShown = false;

    // useMode comes from the useMode fragment argument and selects the rule in isTabletMode().
    // maxVolume stays -1 until a VOLUME_CHANGED broadcast for the current player supplies it, and
    // until then the volume gesture falls back to the defaultMaxVolume resource.
    private int useMode = 0;
    private int maxVolume = -1;

    // Puts four lines on the clipboard, taken from the views as last updated: title, album, artist
    // and duration, for example a title, an album, an artist and 3:45, each on its own line.
    // Nothing happens without an activity or a clipboard service, and the toast appears only after
    // the clip is set.
    private void copySongInfo() {
        Activity activity = getActivity();

        if (activity != null) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Song Info", trackView.getText() + "\n" +
                        albumView.getText() + "\n" +
                        artistView.getText() + "\n" +
                        durationView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), requireContext().getResources().getString(R.string.song_info_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Inflates the tablet or phone layout, looks up the optional views for the orientation, sizes
    // the cover from the screen, and wires the rating, info and menu buttons. It needs prefs,
    // privatePrefs and intentFilter to have been set by onCreate(Bundle).
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view;

        if (isTabletMode()) {
            view = inflater.inflate(R.layout.tablet_now_playing, container, false);
        } else {
            view = inflater.inflate(R.layout.now_playing, container, false);
        }

        // The cover size starts from the shorter screen side in pixels. For example, 1080 by 1920
        // starts coverSize at 1080, and the landscape branches then change it.
        Point size = new Point();
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        Display d = w.getDefaultDisplay();

        d.getSize(size);

        int width = size.x;
        int height = size.y;
        int coverSize = Math.min(height, width);

        // The orientation decides which optional views are looked up. Phone portrait gets the
        // next-track row and touch gestures, tablet portrait an alternate info block, and tablet
        // landscape the options panel and the playlist strip.
        switch (requireContext().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // In phone layouts the root view takes the touch listener and is made clickable,
                // so it keeps receiving the events of a gesture after the first touch.
                if (!isTabletMode()) {
                    view.setOnTouchListener(this);
                    view.setClickable(true);

                    nextTrack = view.findViewById(R.id.nextTrack);
                    nextTitle = view.findViewById(R.id.nextTitle);
                    nextCoverArt = view.findViewById(R.id.nextCoverArt);
                    nextTrackArea = view.findViewById(R.id.next_track_area);
                } else {
                    view.setClickable(false);

                    trackInfoAlt = view.findViewById(R.id.track_info_alt);

                    if (trackInfoAlt != null) {
                        // The alternate cover in tablet portrait is half the width less 50 dp,
                        // rounded. At width 1080 and density 2 that is (int)(540 - 100 + 0.5) =
                        // 440 pixels, used for both sides of coverArtAlt.
                        int altCoverSize = (int) (width / 2 - 50 * SqueezeCtrl.density + 0.5f);
                        coverArtAlt = view.findViewById(R.id.cover_art_alt);
                        ViewGroup.LayoutParams lp = coverArtAlt.getLayoutParams();
                        lp.height = altCoverSize;
                        lp.width = altCoverSize;
                        coverArtAlt.setLayoutParams(lp);
                        trackData = view.findViewById(R.id.track_data);

                        trackAlt = view.findViewById(R.id.track_alt);
                        artistAlt = view.findViewById(R.id.artist_alt);
                        albumAlt = view.findViewById(R.id.album_alt);
                        durationAlt = view.findViewById(R.id.duration_alt);
                        audioInfoAlt = view.findViewById(R.id.audio_info_alt);

                        nextTrack = view.findViewById(R.id.nextTrack);
                        nextTitle = view.findViewById(R.id.nextTitle);
                        nextCoverArt = view.findViewById(R.id.nextCoverArt);
                        nextTrackArea = view.findViewById(R.id.next_track_area);

                        // Tablet portrait also keeps its menu in a plain list instead of binding
                        // it to a view.
                        contextMenuAdapter = new MenuItemList();
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (isTabletMode()) {
                    trackInfoAlt = view.findViewById(R.id.track_info_alt);
                } else {
                    view.setOnTouchListener(this);
                    view.setClickable(true);
                }

                // trackInfoAlt comes from the tablet lookup just above, because phone landscape
                // does not look it up here.
                if (trackInfoAlt != null) {
                    // The tablet landscape cover is half the width plus 25 dp. At width 1920 and
                    // density 2 that is 960 + 50 = 1010 pixels.
                    coverSize = (int) (width / 2 + 25 * SqueezeCtrl.density);

                    trackAlt = view.findViewById(R.id.track_alt);
                    artistAlt = view.findViewById(R.id.artist_alt);
                    albumAlt = view.findViewById(R.id.album_alt);
                    durationAlt = view.findViewById(R.id.duration_alt);
                    audioInfoAlt = view.findViewById(R.id.audio_info_alt);

                    optionsContainer = view.findViewById(R.id.options_container);
                    // Here the menu cache is a ListMenu built on optionsContainer, and
                    // onActivityCreated() later gives it its item-click handler.
                    contextMenuAdapter = new ListMenu(inflater, optionsContainer, true);
                    // The filter only gets the header menu return action in this layout. Because
                    // LocalBroadcastManager matches on action, other layouts never receive that
                    // broadcast. intentFilter must already exist here, and it is created in
                    // onCreate(Bundle).
                    intentFilter.addAction("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU_RETURN");

                    playlistContainer = view.findViewById(R.id.playlist_container);
                    playlistView = (RecyclerView) view.findViewById(R.id.h_playlist);
                    // The adapter is wrapped in SectionIndexedAdapter, which calls back
                    // onPageRequested() for rows to load. Taps go through RecyclerTapListener to
                    // onItemTap(). The orientation 0 passed to LinearLayoutManager is horizontal.
                    playlistAdapter = new PlaylistAdapter(getActivity());
                    playlistWrapper = new SectionIndexedAdapter(playlistAdapter, this);
                    playlistView.setAdapter(playlistWrapper);
                    layoutManager = new LinearLayoutManager(getActivity(), 0, false);
                    playlistView.setLayoutManager(layoutManager);
                    playlistView.addOnItemTouchListener(new RecyclerTapListener(getActivity(), this));
                } else {
                    // The phone landscape cover is 100 dp less than the shorter side, rounded. At
                    // 1080 pixels and density 2 that is 1080 - 200 = 880.
                    coverSize -= (int)(100 * SqueezeCtrl.density + 0.5f);
                    nextTrack = view.findViewById(R.id.nextTrack);
                    nextTitle = view.findViewById(R.id.nextTitle);
                    nextCoverArt = view.findViewById(R.id.nextCoverArt);
                    nextTrackArea = view.findViewById(R.id.next_track_area);
                }
                break;
            // Any other orientation value, such as undefined, clears the next-track views, so
            // updateTrackInfo() skips that area entirely.
            default:
                nextTrack = null;
                nextTitle = null;
                nextCoverArt = null;
                nextTrackArea = null;
                break;
        }

        // Phone layouts keep the current track's context menu in a plain list.
        if (contextMenuAdapter == null) {
            contextMenuAdapter = new MenuItemList();
        }

        // These views are looked up in every layout and used without null checks in
        // updateTrackInfo() and onViewClick, so both layouts must contain them.
        trackInfo = view.findViewById(R.id.track_info);

        trackView = view.findViewById(R.id.track);
        artistView = view.findViewById(R.id.artist);
        albumView = view.findViewById(R.id.album);
        durationView = view.findViewById(R.id.duration);
        audioInfo = view.findViewById(R.id.audio_info);
        coverArt = view.findViewById(R.id.cover_art);

        // Applies the saved hideNowPlayingInfo choice when the view is created. When trackData is
        // hidden, the alternate cover in tablet portrait is centred horizontally.
        if (prefs.getBoolean("hideNowPlayingInfo", false)) {
            if (trackData != null) {
                trackData.setVisibility(View.GONE);

                if (coverArtAlt != null) {
                    RelativeLayout.LayoutParams rlp =
                            (RelativeLayout.LayoutParams)coverArtAlt.getLayoutParams();
                    rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    coverArtAlt.setLayoutParams(rlp);
                }
            }

            if (trackInfo != null) {
                trackInfo.setVisibility(View.GONE);
            }

            if (optionsContainer != null) {
                optionsContainer.setVisibility(View.GONE);
            }
        }

        Activity activity = getActivity();

        if (activity != null) {
            // The position suffix, such as 5/12, lives in the activity's layout rather than in
            // this fragment's view.
            nowPlayingSuffix = activity.findViewById(R.id.now_playing_suffix);
        }

        ratingsBar = view.findViewById(R.id.ratings_bar);

        if (ratingsBar != null) {
            // The rating popup sends a trackstat setrating command for the track_id in the player
            // status, with a value from 0 to 5 taken from the chosen item.
            ratingsBar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PopupMenu popupMenu;

                    // The constructor that takes a gravity argument exists from API 19 onward, so
                    // older releases use the two-argument form.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        popupMenu = new PopupMenu(getActivity(), v, Gravity.CENTER_VERTICAL);
                    } else {
                        popupMenu = new PopupMenu(getActivity(), v);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int rating;

                            switch (item.getItemId()) {
                                case R.id.rating_0:
                                    rating = 0;
                                    break;
                                case R.id.rating_1:
                                    rating = 1;
                                    break;
                                case R.id.rating_2:
                                    rating = 2;
                                    break;
                                case R.id.rating_3:
                                    rating = 3;
                                    break;
                                case R.id.rating_4:
                                    rating = 4;
                                    break;
                                case R.id.rating_5:
                                    rating = 5;
                                    break;
                                // An item outside the six rating ids closes the menu without
                                // sending anything.
                                default:
                                    return true;
                            }

                            if (serverManager != null) {
                                if (rating >= 0 && rating < 6) {
                                    SqueezeCmd sc = ServerManager.getSqueezeCmd();
                                    if (sc != null && sc.playerId != null) {
                                        // playerStatus is read under stateLock, and the command is
                                        // sent while the lock is still held. The track id string
                                        // is passed as the request's id argument together with
                                        // ratingListener.
                                        synchronized (sc.stateLock) {
                                            if (sc.playerStatus != null) {
                                                //noinspection unchecked
                                                Map<String, Object> params = (Map<String, Object>) sc.playerStatus.get("params");
                                                if (params != null) {
                                                    Object trackId = params.get("track_id");
                                                    if (trackId != null) {
                                                        String trackIdString = trackId.toString();
                                                        sc.sendCommandTo(trackIdString, sc.ratingListener, new Object[]
                                                                {"trackstat", "setrating", trackIdString, rating});
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            return true;
                        }
                    });

                    popupMenu.inflate(R.menu.ratings);
                    popupMenu.show();
                }
            });
        }

        if (activity != null) {
            // The info button lives in the activity's layout and does nothing while there is no
            // connected SqueezeCmd. It toggles the track info and stores the choice in
            // hideNowPlayingInfo, which onCreateView and updateTrackInfo() read back.
            ImageButton infoButton = activity.findViewById(R.id.info_button);

            if (infoButton != null) {
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SqueezeCmd sc = ServerManager.getSqueezeCmd();

                        if (sc == null || !sc.connected) {
                            return;
                        }

                        // In the layout with an options panel (tablet landscape), info and options
                        // are shown or hidden together, but only while the alternate info block is
                        // not visible.
                        if (optionsContainer != null && trackInfo != null) {
                            if (trackInfoAlt == null || trackInfoAlt.getVisibility() != View.VISIBLE) {
                                SharedPreferences.Editor editor;

                                if (optionsContainer.getVisibility() != View.VISIBLE) {
                                    optionsContainer.setVisibility(View.VISIBLE);
                                    trackInfo.setVisibility(View.VISIBLE);
                                    editor = prefs.edit().putBoolean("hideNowPlayingInfo", false);
                                } else {
                                    optionsContainer.setVisibility(View.GONE);
                                    trackInfo.setVisibility(View.GONE);
                                    editor = prefs.edit().putBoolean("hideNowPlayingInfo", true);
                                }

                                editor.apply();
                            }
                        } else if (trackData != null && trackInfo != null) {
                            // Tablet portrait alternate layout. trackData is only assigned right
                            // after coverArtAlt in onCreateView, so coverArtAlt is set whenever
                            // this branch runs. Whether the alternate cover is showing decides
                            // which view holds the current state.
                            int visibility;

                            if (coverArtAlt != null && coverArtAlt.getVisibility() == View.VISIBLE) {
                                visibility = trackData.getVisibility();
                            } else {
                                visibility = trackInfo.getVisibility();
                            }

                            if (visibility != View.VISIBLE) {
                                if (coverArtAlt.getVisibility() == View.VISIBLE) {
                                    trackData.setVisibility(View.VISIBLE);
                                } else {
                                    trackInfo.setVisibility(View.VISIBLE);
                                }

                                RelativeLayout.LayoutParams rlp =
                                        (RelativeLayout.LayoutParams) coverArtAlt.getLayoutParams();
                                // Showing the info removes the centring rule (0 clears it). Hiding
                                // it below adds the rule back, so the cover sits alone in the
                                // middle.
                                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                                coverArtAlt.setLayoutParams(rlp);

                                prefs.edit().putBoolean("hideNowPlayingInfo", false).apply();
                            } else {
                                trackInfo.setVisibility(View.GONE);
                                trackData.setVisibility(View.GONE);

                                RelativeLayout.LayoutParams rlp =
                                        (RelativeLayout.LayoutParams) coverArtAlt.getLayoutParams();
                                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                coverArtAlt.setLayoutParams(rlp);

                                prefs.edit().putBoolean("hideNowPlayingInfo", true).apply();
                            }
                        }
                    }
                });
            }
        }

        // Both menu buttons, when present, open the same track menu and register this fragment for
        // context menu creation.
        ImageButton playButton = view.findViewById(R.id.menu_button);

        if (playButton != null) {
            playButton.setOnClickListener(menuClickListener);
            playButton.setOnCreateContextMenuListener(NowPlayingFragment.this);
        }

        playButton = view.findViewById(R.id.menu_button_alt);

        if (playButton != null) {
            playButton.setOnClickListener(menuClickListener);
            playButton.setOnCreateContextMenuListener(NowPlayingFragment.this);
        }

        // Only the width takes coverSize; the height keeps its value from the layout.
        ViewGroup.LayoutParams lp = coverArt.getLayoutParams();
        lp.width = coverSize;
        coverArt.setLayoutParams(lp);

        return view;
    }

    // Paging requests from SectionIndexedAdapter are passed unchanged to
    // PlaylistManager.loadWindow.
    @Override
    public void onPageRequested(long rangeStart, int loadFrom, boolean direction) {
        PlaylistManager.loadWindow(rangeStart, loadFrom, direction);
    }

    // Opens the current track's menu. With cached items it shows them at once. Otherwise it opens
    // a dialog with only a loading line and a cancel line, sends the server's more action for the
    // current index, and lets contextMenuCallback fill the dialog. Without a command object,
    // status, fragment manager, more action or current index, nothing opens.
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SqueezeCmd cmd = ServerManager.getSqueezeCmd();

            if (cmd == null) {
                return;
            }

            final Map<String, Object> status = cmd.getStatusCopy();

            if (status == null) {
                return;
            }

            final androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();

            if (fragmentManager == null) {
                return;
            }

            int position = PlaylistManager.getCurrentIndex();

            if (contextMenuAdapter.getCount() == 0) {
                HashMap<String, Object> serverActions = PlaylistManager.getServerActions();

                // The request passes the more action with the range arguments 0 and 200 and the
                // playlist index as an extra parameter, for example playlist_index:4 for the fifth
                // track.
                if (serverActions != null && serverActions.containsKey("more") && position >= 0) {
                    // Get context menu item on server
                    //noinspection unchecked
                    Object[] params = PlaylistFragment.buildCmdArray((Map<String, Object>) serverActions.get("more"),
                            null, 0, 200, "playlist_index:" + position);

                    ArrayList<HashMap<String, Object>> items = new ArrayList<>();
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("text", getString(R.string.loading));
                    item.put("dismiss", true);
                    items.add(item);
                    item = new HashMap<>();
                    item.put("text", getString(R.string.alert_dialog_cancel));
                    item.put("dismiss", true);
                    items.add(item);
                    // The dialog travels as the request's id inside a one-element array, which is
                    // how contextMenuCallback finds the dialog to update.
                    CustomContextMenu fragment = CustomContextMenu.newInstance(
                            "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                            (String) status.get("track"), items, position);
                    fragment.show(fragmentManager, "context_menu");

                    cmd.sendCommandTo(new Object[]{fragment}, contextMenuCallback,
                            params);
                }
            } else {
                CustomContextMenu fragment = CustomContextMenu.newInstance(
                        "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                        (String) status.get("track"), contextMenuAdapter.getItems(), position);
                fragment.show(fragmentManager, "context_menu");
            }
        }
    };

    // Runs when the more request answers. It builds the item list, stores it with the base actions
    // in contextMenuAdapter so that later clicks skip the server, and posts the list to the open
    // dialog. The two detached checks cover a pause both before and after the post.
    private SqueezeCmd.ResponseCallback contextMenuCallback = new SqueezeCmd.ResponseCallback() {
        public void onSuccess(Object result, Object id) {
            SqueezeCmd sc = ServerManager.getSqueezeCmd();

            if (sc == null) {
                return;
            }

            // The id is the one-element array built in menuClickListener, and it holds the dialog.
            Object[] userData = (Object[]) id;
            final CustomContextMenu contextMenu = (CustomContextMenu) userData[0];
            //noinspection unchecked
            Map<String, Object> queryResult = (Map<String, Object>) result;
            Map<String, Object> status = sc.getStatusCopy();
            final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            HashMap<String, Object> serverActions = buildMenuItems(status, queryResult, list);
            contextMenuAdapter.setItems(list, serverActions);

            if (!detached && contextMenu != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!detached) {
                            contextMenu.setItems(list);
                        }
                    }
                });
            }
        }

        // On failure the dialog leaves its loading state, and an ERROR_MSG broadcast carries the
        // error code text. The cache stays empty, so the next click asks the server again.
        public boolean onFailure(Object errCode, Object id) {
            if (id != null) {
                Object[] userData = (Object[]) id;
                final CustomContextMenu contextMenu = (CustomContextMenu) userData[0];

                if (!detached && contextMenu != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!detached) {
                                contextMenu.setLoadState(false, false);
                            }
                        }
                    });
                }
            }

            localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error fetching context menu: " + errCode.toString()));
            return true;
        }
    };

    // Answers the NOWPLAYING_HEADER_MENU request sent from eventReceiver. It touches no views and
    // rebroadcasts the items as NOWPLAYING_HEADER_MENU_RETURN, which eventReceiver stores in
    // contextMenuAdapter. An empty result sends nothing, so the cleared cache stays empty.
    private SqueezeCmd.ResponseCallback headerMenuCallback = new SqueezeCmd.ResponseCallback() {
        public void onSuccess(Object result, Object id) {
            SqueezeCmd sc = ServerManager.getSqueezeCmd();

            if (sc == null) {
                return;
            }

            //noinspection unchecked
            Map<String, Object> queryResult = (Map<String, Object>) result;
            Map<String, Object> status = sc.getStatusCopy();
            final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            HashMap<String, Object> serverActions = buildMenuItems(status, queryResult, list);

            if (list.size() > 0) {
                localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU_RETURN")
                        .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU")
                        .putExtra("list", (Serializable)list)
                        .putExtra("callbackId", "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK")
                        .putExtra("actions", (Serializable)serverActions));
            }
        }

        public boolean onFailure(Object errCode, Object id) {
            localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error fetching header menu: " + errCode.toString()));
            return true;
        }
    };

    /**
     * Fills the list with the context menu items of the server result, adding "copy song info" and,
     * for local tracks, a download entry at the top. Returns the base actions of the result.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, Object> buildMenuItems(Map<String, Object> status, Map<String, Object> result,
                                                   ArrayList<HashMap<String, Object>> list) {
        // base.actions is returned only when it is a Map, and the cast of base itself assumes a
        // HashMap.
        Object base = result.get("base");
        Object baseActions;
        HashMap<String, Object> serverActions;

        if (base != null && (baseActions = ((HashMap<String, Object>) base).get("actions")) instanceof Map) {
            serverActions = (HashMap<String, Object>) baseActions;
        } else {
            serverActions = null;
        }

        // item_loop must be a non-empty Object[]. Anything else leaves list untouched and adds
        // neither extra entry.
        Object itemLoop = result.get("item_loop");

        if (itemLoop instanceof Object[]) {
            Object[] items = (Object[]) itemLoop;

            if (items.length > 0) {
                for (Object item : items) {
                    list.add((HashMap<String, Object>) item);
                }

                HashMap<String, Object> playlistActions = PlaylistManager.getServerActions();

                // The download entry needs a local track, a more action on the playlist side, and
                // a track_id found in the status map under the key named by more.itemsParams.
                if (status.containsKey("trackType") && "local".equals(status.get("trackType"))
                        && playlistActions != null && playlistActions.containsKey("more")) {
                    Map<String, Object> more = (Map<String, Object>) status.get("more");

                    if (more != null) {
                        String paramsKey = (String) more.get("itemsParams");

                        if (paramsKey != null) {
                            Map<String, Object> params = (Map<String, Object>) status.get(paramsKey);

                            if (params != null && params.containsKey("track_id")) {
                                Object trackId = params.get("track_id");

                                if (trackId != null) {
                                    HashMap<String, Object> downloadParams = new HashMap<>();
                                    HashMap<String, Object> downloadItem = new HashMap<>();
                                    // track_id is parsed as a base-10 int, so a non-numeric id
                                    // makes parseInt throw NumberFormatException.
                                    downloadParams.put("downloadId", Integer.parseInt(trackId.toString(), 10));
                                    downloadParams.put("title", status.get("track"));
                                    downloadParams.put("url", null);
                                    downloadParams.put("type", BaseListFragment.CategoryType.TRACK);
                                    downloadItem.put("downloadParams", downloadParams);
                                    downloadItem.put("text", downloadSongText);
                                    // Both extra entries are inserted at index 0, download first,
                                    // so the final order is copy, download, then the server items.
                                    // For example, server items A and B give [copy, download, A,
                                    // B].
                                    list.add(0, downloadItem);
                                }
                            }
                        }
                    }
                }

                HashMap<String, Object> copyItem = new HashMap<>();
                // The copySongInfo key marks the entry that both click paths handle locally, and
                // action none is stored with it.
                copyItem.put("copySongInfo", "");
                copyItem.put("action", "none");
                copyItem.put("text", requireContext().getResources().getString(R.string.copy_song_info));
                list.add(0, copyItem);
            }
        }

        return serverActions;
    }

    // Dispatches every broadcast that matches intentFilter. Intents with the EVENT_HEADER_MENU
    // category are handled in the first switch and then return, so they never reach the general
    // switch below even if their action is listed there too.
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Set<String> cats = intent.getCategories();
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (cats != null && cats.contains("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU")) {
                switch (action) {
                    // Asks the server for the current track's menu for the header, and
                    // headerMenuCallback takes the answer.
                    case "com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU": {
                        if (serverManager != null) {
                            SqueezeCmd sc = ServerManager.getSqueezeCmd();

                            if (sc != null) {
                                Map<String, Object> status = sc.getStatusCopy();
                                Map<String, Object> serverActions = PlaylistManager.getServerActions();
                                int position = PlaylistManager.getCurrentIndex();

                                if (status != null && serverActions != null && serverActions.containsKey("more") && position >= 0) {
                                    //noinspection unchecked
                                    Object[] params = PlaylistFragment.buildCmdArray((Map<String, Object>) serverActions.get("more"),
                                            null, 0, 200, "playlist_index:" + position);
                                    sc.sendCommand(headerMenuCallback, params);
                                }
                            }
                        }
                        break;
                    }
                    // Stores the header menu items and actions from headerMenuCallback in the
                    // cache that menu clicks read.
                    case "com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU_RETURN": {
                        //noinspection unchecked
                        ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("list");
                        //noinspection unchecked
                        HashMap<String, Object> serverActions = (HashMap<String, Object>)intent.getSerializableExtra("actions");

                        if (list != null && contextMenuAdapter != null) {
                            contextMenuAdapter.setItems(list, serverActions);
                        }
                        break;
                    }
                    // A header item click. Copy song info is handled here, and any other item goes
                    // to PlaylistFragment with the actions carried in the intent.
                    case "com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK":
                        if (serverManager != null) {
                            SqueezeCmd sc = ServerManager.getSqueezeCmd();

                            if (sc != null) {
                                //noinspection unchecked
                                HashMap<String, Object> data = (HashMap<String, Object>)intent.getSerializableExtra("item");
                                //noinspection unchecked
                                HashMap<String, Object> serverActions = (HashMap<String, Object>)intent.getSerializableExtra("actions");

                                if (data != null) {
                                    if (data.containsKey("copySongInfo")) {
                                        copySongInfo();
                                        return;
                                    }
                                    PlaylistFragment.executeItemAction(getActivity(),
                                            sc, "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                                            BaseListFragment.ParentType.NOW_PLAYING, data, serverActions);
                                }
                            }
                        }
                        break;
                }

                return;
            }

            switch (action) {
                case "com.garmerex.android.squeezectrl.SERVER_DISCONNECT":
                case "com.garmerex.android.squeezectrl.NO_PLAYER":
                    // Losing the server or the player blanks the display.
                    updateTrackInfo(null, null);
                    break;
                case "com.garmerex.android.squeezectrl.VOLUME_CHANGED":
                    if (intent.getBooleanExtra("isCurrentPlayer", false)) {
                        // Only the current player's maximum is kept, and broadcasts for other
                        // players leave maxVolume unchanged.
                        maxVolume = intent.getIntExtra("maxVolume", -1);
                    }
                    break;
                // An item chosen in a SelectionDialog whose entry carries a go action. Before
                // running it, nextWindow moves one level closer: parent is removed and grandParent
                // becomes parent.
                case "com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT":
                    if (serverManager != null) {
                        SqueezeCmd sc = ServerManager.getSqueezeCmd();

                        if (sc != null) {
                            int which = intent.getIntExtra("value", -1);

                            if (which >= 0) {
                                //noinspection unchecked
                                ArrayList<HashMap<String, Object>> items =
                                        (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra("items");

                                if (items != null) {
                                    HashMap<String, Object> item = items.get(which);
                                    if (item != null && item.containsKey("actions")) {
                                        //noinspection unchecked
                                        Map <String, Object> actions = (Map <String, Object>)item.get("actions");
                                        if (actions != null) {
                                            //noinspection unchecked
                                            HashMap<String, Object> go = (HashMap<String, Object>) actions.get("go");
                                            String win = (String)item.get("nextWindow");

                                            if (win != null) {
                                                if (win.equals("parent")) {
                                                    item.remove("nextWindow");
                                                } else if (win.equals("grandParent")) {
                                                    item.put("nextWindow", "parent");
                                                }
                                            }

                                            HashMap itemAction = (HashMap)intent.getSerializableExtra("action");
                                            Map<String, Object> params = null;

                                            if (itemAction != null) {
                                                //noinspection unchecked
                                                params = (Map<String, Object>) itemAction.get("params");
                                            }

                                            // The local win still holds the value read before that
                                            // change. A context menu action gets null as its
                                            // window, and any other action gets win, for example
                                            // grandParent even though the item now says parent.
                                            if (params != null && SqueezeUtils.asBoolean(params.get("isContextMenu"), false)) {
                                                PlaylistFragment.executeAction(getActivity(), sc,
                                                        "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                                                        BaseListFragment.ParentType.NOW_PLAYING, go, item, null);
                                            } else {
                                                PlaylistFragment.executeAction(getActivity(), sc,
                                                        "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                                                        BaseListFragment.ParentType.NOW_PLAYING, go, item, win);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "com.garmerex.android.squeezectrl.UPDATE_TRACK":
                case "com.garmerex.android.squeezectrl.DURATION_CHANGE":
                case "com.garmerex.android.squeezectrl.PLAYLIST_CHANGE":
                case "com.garmerex.android.squeezectrl.TRACK_CHANGE": {
                    // index is the current playlist position, and a negative or missing value
                    // clears the display.
                    int position = intent.getIntExtra("index", -1);

                    // The cached context menu belongs to the track or queue shown before.
                    if (action.equals("com.garmerex.android.squeezectrl.TRACK_CHANGE")
                            || action.equals("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE")) {
                        contextMenuAdapter.clear();
                    }

                    if (position < 0) {
                        updateTrackInfo(null, null);
                    } else if (serverManager != null) {
                        updateTrackInfo(PlaylistManager.getCurrentSong(), PlaylistManager.getNextSong());
                    }

                    if (playlistAdapter != null) {
                        int type = -1;

                        // Maps the action to a code for the strip update: TRACK_CHANGE 0,
                        // DURATION_CHANGE 1, UPDATE_TRACK 2 and PLAYLIST_CHANGE 3.
                        switch (action) {
                            case "com.garmerex.android.squeezectrl.DURATION_CHANGE":
                                type = 1;
                                break;
                            case "com.garmerex.android.squeezectrl.TRACK_CHANGE":
                                type = 0;
                                break;
                            case "com.garmerex.android.squeezectrl.UPDATE_TRACK":
                                type = 2;
                                break;
                            case "com.garmerex.android.squeezectrl.PLAYLIST_CHANGE":
                                type = 3;
                        }

                        switch (type) {
                            case 0: {   // TRACK_CHANGE
                                // A track change moves the highlight and centres the new row in
                                // the strip.
                                playlistAdapter.highlightedPosition = position;
                                playlistAdapter.notifyDataSetChanged();
                                scrollToCurrentPosition(position);
                                break;
                            }
                            case 1: // DURATION_CHANGE
                            case 2: // UPDATE_TRACK
                                // Duration and track updates only redraw the highlight and don't
                                // scroll.
                                playlistAdapter.highlightedPosition = intent.getIntExtra("index", -1);
                                playlistAdapter.notifyDataSetChanged();
                                break;
                            case 3: // PLAYLIST_CHANGE
                                // A playlist change also reads the cover setting again before the
                                // reload.
                                playlistAdapter.showCovers = ServerManager.showPlaylistCovers();
                                playlistAdapter.highlightedPosition = position;
                                // A playlist change reloads PlaylistManager's rows, as the
                                // playlist panel does. The paged wrapper is cleared and scrolled
                                // only when bound, and otherwise the list stays untouched until
                                // the next update.
                                PlaylistManager.reloadPlaylist();

                                if (serviceBound) {
                                    playlistWrapper.reset();
                                    playlistAdapter.notifyDataSetChanged();
                                    scrollToCurrentPosition(position);
                                }

                                break;
                        }
                    }

                    break;
                }
                // Playlist data has arrived or must be redrawn, so the strip is refreshed and then
                // the track display is rebuilt from PlaylistManager's current and next songs.
                case "com.garmerex.android.squeezectrl.PLAYLIST_RETURN":
                case "com.garmerex.android.squeezectrl.RELOAD_PLAYLIST": {
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }

                    if (serverManager != null) {
                        updateTrackInfo(PlaylistManager.getCurrentSong(), PlaylistManager.getNextSong());
                    }

                    break;
                }
                // A choice in the track menu dialog, where value is the row index in
                // contextMenuAdapter.
                case "com.garmerex.android.squeezectrl.dialog.CustomContextMenu.ITEM_SELECT": {
                    int which = intent.getIntExtra("value", -1);

                    if (which >= 0) {
                        onContextMenuItemSelected(which);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Shows the given current and next track, or clears the display when either is missing.
     */
    private void updateTrackInfo(Map<String, Object> track, final Map<String, Object> nextSong) {
        // Every value is worked out on the calling thread, and only the posted runnable touches
        // views.
        SqueezeCmd sc = null;
        Object fallback;
        String title, artist, album, durationText, audioInfoString, positionText;
        String nextTrackText = "";
        int imageLevel;
        int loc;
        int ntAreaLoc;
        int ntLoc;

        if (serverManager != null) {
            sc = ServerManager.getSqueezeCmd();
        }

        // A track is shown only with a command object. Otherwise every text is empty, the cover
        // becomes the transparent colour resource and the info block is made invisible.
        if (track != null && sc != null) {
            String url = sc.getBaseUrl();
            // The cover URL is built with coverArtSize for both dimensions. In the runnable a
            // String cover is loaded asynchronously and a Number cover is used as a resource id.
            fallback = SqueezeUtils.buildArtworkUrl(url, track,
                    SqueezeCtrl.coverArtSize,
                    SqueezeCtrl.coverArtSize, "o");
            Object object = track.get("track");
            title = (object instanceof String) ? (String) object : "";
            object = track.get("album");
            album = (object instanceof String) ? (String) object : "";
            object = track.get("artist");
            artist = (object instanceof String) ? (String) object : "";
            durationText = SqueezeUtils.formatDuration(PlaylistManager.getDuration());
            audioInfoString = ContentHelper.formatSubtitle(track, prefs.getInt("nowPlayingTrackInfoType", 0));
            positionText = "";
            // The position text is 1-based: index 4 of 12 tracks gives 5/12. An empty playlist
            // gives an empty string.
            if (PlaylistManager.getTrackCount() > 0) {
                positionText = (PlaylistManager.getCurrentIndex() + 1) + "/" + PlaylistManager.getTrackCount();
            }
            object = track.get("trackRating");
            // A rating that isn't an Integer gives -1, which keeps the ratings bar hidden.
            imageLevel = (object instanceof Integer) ? (Integer) object : -1;
            loc = View.VISIBLE;
        } else {
            fallback = android.R.color.transparent;
            durationText = audioInfoString = positionText = title = artist = album = "";
            loc = View.INVISIBLE;
            imageLevel = -1;
        }

        Object nextImageObj;

        // The hideNextTrack setting hides the whole next-track area. Its content is shown only
        // when the view exists, there is a next song and a command object, and the right panel is
        // not showing. Otherwise the area stays visible but its content is invisible.
        if (prefs.getBoolean("hideNextTrack", false)) {
            ntAreaLoc = View.GONE;
            nextImageObj = android.R.color.transparent;
            ntLoc = View.INVISIBLE;
        } else if (nextTrack != null && nextSong != null && sc != null && !rightPanelShown) {
            String url = sc.getBaseUrl();
            nextImageObj = SqueezeUtils.buildArtworkUrl(url, nextSong,
                    SqueezeCtrl.smallArtSize,
                    SqueezeCtrl.smallArtSize, "o");
            Object object = nextSong.get("track");
            nextTrackText = (object instanceof String) ? (String) object : "";
            ntAreaLoc = View.VISIBLE;
            ntLoc = View.VISIBLE;
        } else {
            ntAreaLoc = View.VISIBLE;
            nextImageObj = android.R.color.transparent;
            ntLoc = View.INVISIBLE;
        }

        // The runnable needs final copies of the values worked out above.
        final Object cover = fallback;
        final String cTitle = title;
        final String cAlbum = album;
        final String cArtist = artist;
        final String cDuration = durationText;
        final String cAudioInfo = audioInfoString;
        final String cPosition = positionText;
        final int cRating = imageLevel;
        final int cLoc = loc;
        final int cNTAreaLoc = ntAreaLoc;
        final int cNTLoc = ntLoc;
        final String nextTitleText = nextTrackText;
        final Object ntImage = nextImageObj;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Check for a null value in case we get a disconnection callback after detach
                if (!detached) {
                    // A Number cover is the transparent resource and goes to both cover views, and
                    // a String cover is a URL for the image loader.
                    if (cover instanceof Number) {
                        coverArt.setImageResource(((Number) cover).intValue());
                        if (coverArtAlt != null) coverArtAlt.setImageResource(((Number) cover).intValue());
                    } else if (cover instanceof String) {
                        SqueezeCtrl.imageLoader.loadImage((String) cover, SqueezeCtrl.coverImageSize,
                                SqueezeCtrl.coverDisplayOptions, coverLoadListener);
                    }
                    trackView.setText(cTitle);
                    albumView.setText(cAlbum);
                    // Selecting the view lets a marquee scroll when onResume() has chosen marquee
                    // ellipsizing.
                    albumView.setSelected(true);
                    artistView.setText(cArtist);
                    artistView.setSelected(true);
                    durationView.setText(cDuration);

                    if (audioInfo != null) {
                        // Audio info is shown only when nowPlayingTrackInfoType is above 0, the
                        // same setting used to format it.
                        int prefTrackInfoType = prefs.getInt("nowPlayingTrackInfoType", 0);
                        if (prefTrackInfoType > 0) {
                            audioInfo.setText(cAudioInfo);
                        } else {
                            audioInfo.setText("");
                        }
                    }
                    if (nowPlayingSuffix != null) {
                        nowPlayingSuffix.setText(cPosition);
                    }

                    if (ratingsBar != null) {
                        // The bar appears only with showTrackRating on and a rating of 0 or more,
                        // and the rating sets the image level.
                        if (prefs.getBoolean("showTrackRating", false) && cRating >= 0) {
                            ratingsBar.setVisibility(View.VISIBLE);
                            ratingsBar.setImageLevel(cRating);
                        } else {
                            ratingsBar.setVisibility(View.GONE);
                        }
                    }

                    // For layouts with an alternate info block: with the right panel showing, the
                    // normal info and the playlist strip are shown. Otherwise the alternate block,
                    // plus the alternate cover in tablet portrait, takes their place and the strip
                    // is hidden.
                    if (trackInfoAlt != null) {
                        if (rightPanelShown) {
                            if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                                trackInfo.setVisibility(View.GONE);
                            } else {
                                trackInfo.setVisibility(cLoc);
                            }
                            albumView.setSelected(true);
                            trackInfoAlt.setVisibility(View.GONE);
                            if (playlistContainer != null) playlistContainer.setVisibility(cLoc);
                        } else {
                            trackInfoAlt.setVisibility(cLoc);
                            albumAlt.setSelected(true);
                            if (coverArtAlt != null) {
                                trackInfo.setVisibility(View.INVISIBLE);
                                coverArtAlt.setVisibility(cLoc);
                                if (trackData != null) {
                                    if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                                        trackData.setVisibility(View.GONE);
                                    } else {
                                        trackData.setVisibility(View.VISIBLE);
                                    }
                                }
                            } else {
                                if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                                    trackInfo.setVisibility(View.INVISIBLE);
                                } else {
                                    trackInfo.setVisibility(cLoc);
                                }
                            }
                            if (playlistContainer != null) playlistContainer.setVisibility(View.GONE);
                        }
                        if (optionsContainer != null) {
                            if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                                optionsContainer.setVisibility(View.GONE);
                            } else {
                                optionsContainer.setVisibility(cLoc);
                            }
                        }
                        trackAlt.setText(cTitle);
                        albumAlt.setText(cAlbum);
                        artistAlt.setText(cArtist);
                        durationAlt.setText(cDuration);

                        if (audioInfoAlt != null) {
                            int prefTrackInfoType = prefs.getInt("nowPlayingTrackInfoType", 0);
                            if (prefTrackInfoType > 0) {
                                audioInfoAlt.setText(cAudioInfo);
                            } else {
                                audioInfoAlt.setText("");
                            }
                        }

                        // Each update in these layouts drops the cached menu and asks for the
                        // header menu again, so the menu follows the shown track.
                        // NOWPLAYING_HEADER_MENU reaches eventReceiver, which queries the server,
                        // and headerMenuCallback brings the items back.
                        if (contextMenuAdapter != null) {
                            contextMenuAdapter.clear();
                        }

                        localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU")
                                .addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU"));
                    } else {
                        if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                            trackInfo.setVisibility(View.GONE);
                        } else {
                            trackInfo.setVisibility(cLoc);
                        }
                    }

                    // The area and its content are set apart, so the area can keep its space while
                    // the content is invisible.
                    if (nextTrackArea != null) {
                        nextTrackArea.setVisibility(cNTAreaLoc);
                    }

                    if (nextTrack != null) {
                        nextTrack.setVisibility(cNTLoc);
                        nextTitle.setText(nextTitleText);

                        // A Number next cover is the transparent resource, and a String is a URL
                        // for the small-image loader.
                        if (ntImage instanceof Number) {
                            nextCoverArt.setImageResource(((Number)ntImage).intValue());
                        } else if (ntImage instanceof String) {
                            SqueezeCtrl.smallImageLoader.loadImage((String)ntImage,
                                    SqueezeCtrl.smallImageSize, SqueezeCtrl.smallDisplayOptions,
                                    smallCoverLoadListener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Scrolls the horizontal playlist so that the given position is centred.
     */
    private void scrollToCurrentPosition(int position) {
        if (position >= 0) {
            // Each strip item is taken as 166 dp wide, rounded. At density 2 that is (int)332.5 =
            // 332 pixels.
            float itemWidth = (int) (SqueezeCtrl.density * 166.0f + 0.5f);
            LinearLayoutManager manager = layoutManager;
            // childIndex turns the adapter position into an index among the attached children,
            // counted from the first visible one.
            int childIndex = position - manager.findFirstVisibleItemPosition();
            View itemView;

            // childIndex is only used inside [0, manager.getChildCount()). Any other value falls through to
            // the reload path below rather than reading a child that is not there.
            if (childIndex >= 0 && childIndex < manager.getChildCount()) {
                itemView = manager.getChildAt(childIndex);
            } else {
                Log.w("NowPlayingFragment",
                        "Unable to get view for desired position, because it's not being displayed on screen.");
                itemView = null;
            }

            int current = PlaylistManager.getCurrentIndex();

            // For an off-screen target, the paged wrapper jumps near it and the list scrolls with
            // an offset that centres it. With a 1080-pixel strip and 332-pixel items, halfVisible
            // is about 1.63 and the offset is (1080 - 332) / 2 = 374. For position 10 at or before
            // current, first is 10 - (int)0.63 = 10, otherwise 10 - 1 = 9. A negative first is
            // clamped to 0.
            if (itemView == null) {
                float halfVisible = playlistView.getWidth() / itemWidth / 2.0f;
                int first = position - (int) (position <= current ? halfVisible - 1.0f : halfVisible);
                int offset = (int) ((playlistView.getWidth() - itemWidth) / 2.0f);
                int start = first < 0 ? 0 : first;
                playlistWrapper.jumpTo(start);
                layoutManager.scrollToPositionWithOffset(position, offset);
                return;
            }

            // halfCount is half the number of whole items that fit, for example (int)(1080 / 332)
            // / 2 = 1.
            int halfCount = (int) (playlistView.getWidth() / itemWidth) / 2;

            // A row before the current one that lies within halfCount + 1 of the start scrolls the
            // strip to its beginning instead of centring. With halfCount 1 that covers positions 0
            // to 2.
            if (position < current && position <= halfCount + 1) {
                playlistView.scrollTo(0, 0);
                return;
            }

            // Near the end the list is moved to its last row instead of centring. The inner check
            // keeps the index playlistAdapter.getItemCount() - 1 from ever being negative.
            if (position >= playlistAdapter.getItemCount() - halfCount) {
                if (playlistAdapter.getItemCount() > 0) {
                    playlistView.smoothScrollToPosition(playlistAdapter.getItemCount() - 1);
                }
            } else {
                // Otherwise the visible row slides so its left edge sits where a centred item
                // would start. dx = left - (width - itemWidth) / 2, for example 900 - 374 = 526
                // pixels.
                int dx = itemView.getLeft() - (int) ((playlistView.getWidth() - itemWidth) / 2.0f);
                playlistView.smoothScrollBy(dx, 0);
            }
        }
    }

    // Runs a choice from the cached menu by row index. Copy song info stays local, and any other
    // entry goes to PlaylistFragment with the cached actions. When that reports true, a
    // SHOW_LEFT_PANEL broadcast follows. An empty cache ignores the choice.
    private void onContextMenuItemSelected(int position) {
        if (contextMenuAdapter.getCount() > 0) {
            HashMap<String, Object> data = contextMenuAdapter.getItem(position);
            HashMap<String, Object> serverActions = contextMenuAdapter.getSelected();

            if (data != null) {
                if (data.containsKey("copySongInfo")) {
                    copySongInfo();
                    return;
                }
                SqueezeCmd sc = ServerManager.getSqueezeCmd();
                if (sc != null &&
                    PlaylistFragment.executeItemAction(getActivity(),
                            sc, "com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK",
                            BaseListFragment.ParentType.NOW_PLAYING, data, serverActions)
                ) {
                    localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.SHOW_LEFT_PANEL"));
                }
            }
        }
    }

    // Reads the useMode argument, builds the broadcast filter and the preference handles, and
    // creates the two gesture detectors that onTouch feeds. Without an activity it returns before
    // doing any of this, and these fields stay null.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        Bundle args = getArguments();

        if (args != null) {
            useMode = args.getInt("useMode", 0);
        }

        // LocalBroadcastManager delivers an intent only if its action is listed here and every
        // category on it is also in this filter.
        intentFilter = new IntentFilter();

        // Server events
        intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        intentFilter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        intentFilter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        intentFilter.addAction("com.garmerex.android.squeezectrl.VOLUME_CHANGED");

        // Playlist changes
        intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        intentFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
        intentFilter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE");
        intentFilter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
        intentFilter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK");
        intentFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN");
        intentFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST");

        // Update requests are tagged with this category in onServiceConnected and in onResume(), so it
        // has to be registered for their replies to match.
        intentFilter.addCategory("com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK");
        intentFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_HEADER_MENU");

        intentFilter.addAction("com.garmerex.android.squeezectrl.NOWPLAYING_HEADER_MENU");
        intentFilter.addAction("com.garmerex.android.squeezectrl.HEADER_MENU_ITEM_CLICK");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.SelectionDialog.ITEM_SELECT");
        intentFilter.addAction("com.garmerex.android.squeezectrl.dialog.CustomContextMenu.ITEM_SELECT");

        prefs = PreferenceHelper.getPreferences(getActivity());
        privatePrefs = activity.getSharedPreferences("private_data", Context.MODE_PRIVATE);

        // Horizontal flicks on the now playing view skip tracks by sending INTERNAL_FWD and
        // INTERNAL_REW broadcasts with the server manager category.
        flickDetector = new GestureDetector(getActivity(),
                new FlingListener(new FlingListener.FlingTarget() {
                    @Override
                    public boolean isEnabled() {
                        // Flicks work only after a connection and with trackChangeFlickMode above
                        // 0, which is the default of 1. isAtEdge is true only for modes above 1.
                        return serverManager != null &&
                                prefs.getInt("trackChangeFlickMode", 1) > 0;
                    }

                    @Override
                    public boolean isAtEdge() {
                        return prefs.getInt("trackChangeFlickMode", 1) > 1;
                    }

                    @Override
                    public void next() {
                        localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_FWD")
                                .addCategory(
                                        "com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    }

                    @Override
                    public void previous() {
                        localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_REW")
                                .addCategory(
                                        "com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
                    }
                }));
        // ScrollListener reads getPosition() and getDuration() from this target. Here they are the
        // current volume (-1 without a connection) and the maximum volume, and seekTo() broadcasts
        // the new value together with the touchVolumeShowPopup flag.
        volumeDetector = new GestureDetector(getActivity(),
                new ScrollListener(SqueezeCtrl.density,
                        new ScrollListener.ScrollTarget() {
                            @Override
                            public void seekTo(int value) {
                                localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_VOLUME")
                                        .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                                        .putExtra("value", value)
                                        .putExtra("show", prefs.getBoolean("touchVolumeShowPopup", true)));
                            }

                            @Override
                            public boolean isEnabled() {
                                return serverManager != null &&
                                        prefs.getBoolean("nowPlayingTouchVolume",
                                                requireContext().getResources().
                                                        getBoolean(R.bool.defaultNowPlayingTouchVolume));
                            }

                            @Override
                            public int getPosition() {
                                return serverManager != null ? ServerManager.getCurrentVolume() : -1;
                            }

                            @Override
                            public int getDuration() {
                                // The default maximum from resources applies until VOLUME_CHANGED
                                // supplies one for the current player.
                                return maxVolume < 0 ? requireContext().getResources().
                                        getInteger(R.integer.defaultMaxVolume) : maxVolume;
                            }
                        }));
    }

    // Tapping a strip row jumps playback to it, unless the row data is missing or marked noAction.
    @Override
    public void onItemTap(View itemView, int position) {
        Map<String, Object> data = PlaylistManager.getTrack(position);

        if (data != null) {
            if (data.containsKey("noAction")) return;
            PlaylistManager.jumpToIndex(position);
        }
    }

    // Gestures are tried in order. The flick detector sees each event first, the volume scroll
    // sees only events the flick detector didn't consume, and the view's own handling comes last.
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // With flicks on, a horizontal drag here is a flick, not a move to the next panel.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && prefs.getInt("trackChangeFlickMode", 1) > 0) {
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return flickDetector.onTouchEvent(motionEvent) ||
                volumeDetector.onTouchEvent(motionEvent) ||
                view.onTouchEvent(motionEvent);
    }

    private boolean isTabletMode() {
        // An unknown useMode falls to case 0 and reads the saved tabletMode flag. 1 forces phone
        // layouts and 2 forces tablet layouts. privatePrefs must already be set, which happens in
        // onCreate(Bundle).
        switch (useMode) {
            default:
            case 0:
                return privatePrefs.getBoolean("tabletMode", false);
            case 1:
                return false;
            case 2:
                return true;
        }
    }

    // Called by PanelController when a panel is tapped. The right panel counts as moved away when
    // its translation is positive along exactly one axis, for example x 300 and y 0; any other
    // translation, including none, counts as showing it. rightPanelShown is set either way, but
    // views change only while PlaylistManager reports playing.
    @Override
    public void onViewClick(View view) {
        int x = (int)view.getTranslationX();
        int y = (int)view.getTranslationY();
        int id = view.getId();

        switch (id) {
            case R.id.middle_panel:
                // The middle panel restores the alternate info only when there is no alternate
                // cover.
                if (coverArtAlt == null) {
                    rightPanelShown = false;
                    if (PlaylistManager.isPlaying()) {
                        if (trackInfoAlt != null) {
                            trackInfoAlt.setVisibility(View.VISIBLE);
                        }
                        if (playlistContainer != null) playlistContainer.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.right_panel:
                if ((x > 0 && y == 0) || (x == 0 && y > 0)) {
                    rightPanelShown = false;
                    if (PlaylistManager.isPlaying()) {
                        if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                            trackInfo.setVisibility(View.INVISIBLE);
                            if (optionsContainer != null) {
                                optionsContainer.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            trackInfo.setVisibility(View.VISIBLE);
                            if (optionsContainer != null) {
                                optionsContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        // Where an alternate cover exists, it replaces the main cover.
                        if (coverArtAlt != null) {
                            coverArtAlt.setVisibility(View.VISIBLE);
                            coverArt.setVisibility(View.GONE);
                            trackInfo.setVisibility(View.INVISIBLE);
                            albumAlt.setSelected(true);
                            if (trackData != null) {
                                if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                                    trackData.setVisibility(View.GONE);
                                } else {
                                    trackData.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        if (trackInfoAlt != null) {
                            trackInfoAlt.setVisibility(View.VISIBLE);
                        }
                        if (playlistContainer != null) playlistContainer.setVisibility(View.GONE);
                        if (nextTrack != null) {
                            if (PlaylistManager.getNextSong() != null) {
                                nextTrack.setVisibility(View.VISIBLE);
                            } else {
                                nextTrack.setVisibility(View.INVISIBLE);
                            }
                        }
                        if (nextTrackArea != null) {
                            if (prefs.getBoolean("hideNextTrack", false)) {
                                nextTrackArea.setVisibility(View.GONE);
                            } else {
                                nextTrackArea.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // With the right panel in view, the normal info, the main cover and the
                    // playlist strip are shown and the alternate views are hidden.
                    rightPanelShown = true;
                    if (PlaylistManager.isPlaying()) {
                        if (prefs.getBoolean("hideNowPlayingInfo", false)) {
                            trackInfo.setVisibility(View.GONE);
                            if (optionsContainer != null) {
                                optionsContainer.setVisibility(View.GONE);
                            }
                        } else {
                            trackInfo.setVisibility(View.VISIBLE);
                            if (optionsContainer != null) {
                                optionsContainer.setVisibility(View.VISIBLE);
                            }
                        }
                        albumView.setSelected(true);
                        coverArt.setVisibility(View.VISIBLE);
                        if (trackData != null) trackData.setVisibility(View.GONE);
                        if (trackInfoAlt != null) {
                            trackInfoAlt.setVisibility(View.GONE);
                        }
                        if (coverArtAlt != null) {
                            coverArtAlt.setVisibility(View.GONE);
                        }
                        if (playlistContainer != null) playlistContainer.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    // Fills the static download label that buildMenuItems uses and gets the broadcast manager.
    // Every broadcast and receiver call elsewhere relies on localBroadcast being set here first.
    // The menu cache then gets its click handler, which goes through onContextMenuItemSelected.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Resources resources = requireContext().getResources();
        downloadSongText = resources.getString(R.string.download_song);
        localBroadcast = LocalBroadcastManager.getInstance(getActivity());

        // A plain MenuItemList (phone layouts) binds to no view.
        if (contextMenuAdapter != null) {
            contextMenuAdapter.setup(getActivity(), new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onContextMenuItemSelected(position);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first, so runnables posted from now on update views again.
        detached = false;
        Resources resources = requireContext().getResources();
        // The user setting chooses marquee or end ellipsizing for album and artist, with resource
        // values as defaults. Artist views are also selected so that a marquee starts.
        boolean scrollAlbum = resources.getBoolean(R.bool.nowPlayingScrollAlbum);
        boolean scrollArtist = resources.getBoolean(R.bool.nowPlayingScrollArtist);

        if (prefs.getBoolean("nowPlayingScrollAlbum", scrollAlbum)) {
            if (albumView != null) {
                albumView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
            if (albumAlt != null) {
                albumAlt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            }
        } else {
            // This disables it
            if (albumView != null) {
                albumView.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (albumAlt != null) {
                albumAlt.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        if (prefs.getBoolean("nowPlayingScrollArtist", scrollArtist)) {
            if (artistView != null) {
                artistView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                artistView.setSelected(true);
            }
            if (artistAlt != null) {
                artistAlt.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                artistAlt.setSelected(true);
            }
        } else {
            // This disables it
            if (artistView != null) {
                artistView.setEllipsize(TextUtils.TruncateAt.END);
            }
            if (artistAlt != null) {
                artistAlt.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // The receiver is registered here and removed again in onPause(), so events arrive only between
        // those two calls.
        localBroadcast.registerReceiver(eventReceiver, intentFilter);

        // Bind to background service that manages the Server connection
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then requests
            // the first refresh. When already bound, the refresh is requested directly.
            Intent intent = new Intent(getActivity(), ServerManager.class);
            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            PlaylistManager.broadcastChange("com.garmerex.android.squeezectrl.NowPlayingFragment_CALLBACK");
        }
    }

    @Override
    public void onPause() {
        // Set before unregistering, so callbacks and runnables still in flight skip their view
        // work.
        detached = true;
        localBroadcast.unregisterReceiver(eventReceiver);

        // Unbinding throws when nothing is bound, and the cast needs MainActivity as host. Either
        // failure is swallowed so teardown still reaches super.onPause().
        try {
            Context activity = getActivity();
            if (activity != null) {
                activity.unbindService(serviceConnection);
                ((MainActivity)activity).onFragmentPaused();
            }
        } catch (Exception e) {
        }

        // The flag is reset so that the next onResume() binds again.
        serviceBound = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Releases the paged wrapper of the destroyed view. It is null in layouts without the
        // playlist strip.
        super.onDestroyView();
        if (playlistWrapper != null) playlistWrapper.release();
    }

    // Relies on localBroadcast from onActivityCreated(), which the fragment lifecycle runs before
    // onStart().
    @Override
    public void onStart() {
        super.onStart();
        // This should make sure we reflect the current player volume
        localBroadcast.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REFRESH_VOLUME")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER"));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // The playlist adapter has its own receiver, removed here through the adapter's
    // broadcastManager and playlistReceiver fields, and only when the strip layout created an
    // adapter.
    @Override
    public void onDestroy() {
        if (playlistAdapter != null) {
            playlistAdapter.broadcastManager.unregisterReceiver(playlistAdapter.playlistReceiver);
        }

        super.onDestroy();
    }
}
