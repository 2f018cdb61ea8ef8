/*
 * Shows the current track's cover art in a full-size ImageView and sends an album-info request
 * when the cover is tapped. On each resume it registers a local broadcast receiver and binds to
 * ServerManager. Server, player and playlist events then lead the receiver to read the status from
 * SqueezeCmd and build an artwork value. That value is either a drawable resource id or an image
 * URL, and a posted runnable shows it. The receiver, the posted runnables, the image listener and
 * the click handler share trackInfo, artwork and paused, and all of them go through the one
 * handler and broadcast manager.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

public class NowPlayingCoverFragment extends androidx.fragment.app.Fragment {
    /**
     * Set when the service connects, and used by the receiver only as a check that a connection
     * exists.
     */
    protected ServerManager server;
    protected boolean bound;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    private IntentFilter filter;
    private LocalBroadcastManager broadcastManager;
    /**
     * Checked by posted runnables and image callbacks so that nothing changes the view after
     * onPause.
     */
    boolean paused;
    protected static final String logTag = null;

    ImageView coverView;

    /**
     * Holds the last status map, or null when there is no track; the click handler reads album_id,
     * album and artist from it.
     */
    private Map<String, Object> trackInfo = null;
    /**
     * Holds either an Integer drawable id or a String URL, and the display code branches on which
     * one it is.
     */
    Object artwork = null;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        coverView = new ImageView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        coverView.setLayoutParams(params);

        // Show the album info dialog for current track.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a status with an album_id has been received.
                if (trackInfo != null) {
                    Object curAlbum = trackInfo.get("album_id");
                    if (curAlbum != null) {
                        Intent i = new Intent("com.garmerex.android.squeezectrl.AlbumGridFragment.SHOW_ALBUM_INFO_DIALOG");
                        // The id is sent as a string whatever its type, so an Integer 42 becomes
                        // "42".
                        i.putExtra("albumId", String.valueOf(curAlbum));
                        Object album = trackInfo.get("album");
                        // Values that are missing or not strings are sent as empty strings.
                        i.putExtra("album", album instanceof String ? (String)album : "");
                        Object artist = trackInfo.get("artist");
                        i.putExtra("artist", artist instanceof String ? (String)artist : "");

                        // A resource id is sent as a Number (Serializable) extra, and a URL is
                        // sent as its string form.
                        if (artwork instanceof Number) {
                            i.putExtra("artwork", (Number) artwork);
                        } else {
                            i.putExtra("artwork", artwork.toString());
                        }

                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
        });

        return coverView;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent matches when its action is one of those listed and every category it carries
        // is one of the three added here.
        filter = new IntentFilter();
        filter.addCategory("com.garmerex.android.squeezectrl.NowPlayingCoverFragment_CALLBACK");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.SERVER_DISCONNECT");
        filter.addAction("com.garmerex.android.squeezectrl.NO_PLAYER");
        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
        filter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE");
        filter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
        filter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK");

        // Created once here and used for registering the receiver and for the tap broadcasts, so
        // onCreate has to run before either of them.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public final void onResume() {
        paused = false;
        // The receiver is registered on every resume and unregistered in onPause(), so events that
        // arrive while paused are never delivered here.
        broadcastManager.registerReceiver(receiver, filter);

        // When not bound, the refresh request comes later from onServiceConnected; when already
        // bound, PlaylistManager is asked to rebroadcast right away with this fragment's category.
        if (!bound) {
            Intent i = new Intent(getActivity(), ServerManager.class);
            getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            PlaylistManager.broadcastChange("com.garmerex.android.squeezectrl.NowPlayingCoverFragment_CALLBACK");
        }

        super.onResume();
    }

    @Override
    public final void onPause() {
        paused = true;
        broadcastManager.unregisterReceiver(receiver);
        // unbindService throws IllegalArgumentException when the connection is not bound, so that
        // failure is ignored.
        try {
            getActivity().unbindService(serviceConnection);
        } catch (Exception ignored) {
        }
        // Cleared so that the next onResume binds again.
        bound = false;

        super.onPause();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This cast needs the in-process binder that ServerManager returns.
            ServerManager.LocalBinder binder = (ServerManager.LocalBinder) service;
            server = binder.getServerManager();
            bound = true;

            // Asks for the current playlist state, which reaches the receiver through the category
            // registered in onCreate.
            PlaylistManager.broadcastChange("com.garmerex.android.squeezectrl.NowPlayingCoverFragment_CALLBACK");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(logTag, "onServiceDisconnected");
            bound = false;
        }
    };

    ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Image results can arrive after onPause or before the view exists, and in those cases
            // they are dropped.
            if (!paused && coverView != null) {
                coverView.setImageResource(R.drawable.no_cover);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (!paused && coverView != null) {
                coverView.setImageBitmap(loadedImage);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Disconnect or no player: the track is forgotten and the cover is blanked.
            if ("com.garmerex.android.squeezectrl.SERVER_DISCONNECT".equals(action)
                    || "com.garmerex.android.squeezectrl.NO_PLAYER".equals(action)) {
                trackInfo = null;
                SqueezeCmd squeezeCmd = server != null ? ServerManager.getSqueezeCmd() : null;
                // Because trackInfo was just set to null, this always gives
                // android.R.color.transparent here.
                artwork = trackInfo != null && squeezeCmd != null ?
                        SqueezeUtils.buildArtworkUrl(squeezeCmd.getBaseUrl(), trackInfo,
                                SqueezeCtrl.coverSide, SqueezeCtrl.coverSide, "o")
                        : android.R.color.transparent;
                // Posted through the handler so the view is changed from the handler's thread; the
                // paused check runs at that later time, because onPause() may have run in between.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            if (artwork instanceof Number) {
                                // A Number is taken as a drawable resource id.
                                coverView.setImageResource(((Number) artwork).intValue());
                            } else if (artwork instanceof String) {
                                // A String is loaded asynchronously, and imageListener puts the
                                // bitmap in place or shows no_cover if the load fails.
                                SqueezeCtrl.imageLoader.loadImage((String)artwork, SqueezeCtrl.coverImageSize,
                                        SqueezeCtrl.coverOptions, imageListener);
                            }
                        }
                    }
                });
            } else if ("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE".equals(action)
                    || "com.garmerex.android.squeezectrl.TRACK_CHANGE".equals(action)
                    || "com.garmerex.android.squeezectrl.DURATION_CHANGE".equals(action)
                    || "com.garmerex.android.squeezectrl.UPDATE_TRACK".equals(action)) {
                // Defaults to -1 when the extra is missing; a value of 0 or more is taken to mean
                // there is a current track.
                int index = intent.getIntExtra("index", -1);
                if (index >= 0) {
                    // With no service or no command object, the cover is left as it was.
                    if (server != null) {
                        SqueezeCmd squeezeCmd = ServerManager.getSqueezeCmd();
                        if (squeezeCmd != null) {
                            squeezeCmd.subscribeStatus();
                            // The status map becomes the new trackInfo and is also the input for
                            // the artwork URL.
                            Map<String, Object> newData = squeezeCmd.getStatusCopy();
                            trackInfo = newData;
                            squeezeCmd = server != null ? ServerManager.getSqueezeCmd() : null;
                            // The cover side is used for both width and height; a null status
                            // gives the transparent color instead of a URL.
                            artwork = newData != null && squeezeCmd != null ?
                                    SqueezeUtils.buildArtworkUrl(squeezeCmd.getBaseUrl(), newData,
                                            SqueezeCtrl.coverSide, SqueezeCtrl.coverSide, "o")
                                    : android.R.color.transparent;
                            // Uses the same display steps as the disconnect case, run on the
                            // handler's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!paused) {
                                        if (artwork instanceof Number) {
                                            coverView.setImageResource(((Number) artwork).intValue());
                                        } else if (artwork instanceof String) {
                                            SqueezeCtrl.imageLoader.loadImage((String)artwork, SqueezeCtrl.coverImageSize,
                                                    SqueezeCtrl.coverOptions, imageListener);
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // A negative index means there is no current track, so the track is cleared
                    // and the cover is blanked in the same way as on disconnect.
                    trackInfo = null;
                    SqueezeCmd squeezeCmd = server != null ? ServerManager.getSqueezeCmd() : null;
                    artwork = trackInfo != null && squeezeCmd != null ?
                            SqueezeUtils.buildArtworkUrl(squeezeCmd.getBaseUrl(), trackInfo,
                                    SqueezeCtrl.coverSide, SqueezeCtrl.coverSide, "o")
                            : android.R.color.transparent;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                if (artwork instanceof Number) {
                                    coverView.setImageResource(((Number) artwork).intValue());
                                } else if (artwork instanceof String) {
                                    SqueezeCtrl.imageLoader.loadImage((String)artwork, SqueezeCtrl.coverImageSize,
                                            SqueezeCtrl.coverOptions, imageListener);
                                }
                            }
                        }
                    });
                }
            }
        }
    };
}
