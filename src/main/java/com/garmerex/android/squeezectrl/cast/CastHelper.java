package com.garmerex.android.squeezectrl.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.SqueezeUtils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.eclipse.jetty.util.ajax.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Bridges the app's local broadcasts to a Cast receiver app. It keeps one Google API client and
 * one message channel per session, and pushes player status and artwork as JSON messages.
 */
public final class CastHelper {
    private static final String TAG = "ChromeCastHelper";

    final Context context;
    final PlayerState mediaInfo;

    private final SharedPreferences preferences;
    CastDevice castDevice;
    GoogleApiClient apiClient;
    boolean channelReady;
    boolean suspended;
    MessageListener channel;
    String sessionId;
    final LocalBroadcastManager broadcastManager;

    /**
     * Registers for the cast broadcasts first. Then, if a route matching the app_id selector is
     * already available, it rebuilds the device from that route and launches right away, without
     * waiting for CAST_DEVICE_SELECTED.
     */
    CastHelper(Context ctx, final SharedPreferences prefs, final PlayerState mi, LocalBroadcastManager bm) {
        broadcastManager = bm;
        mediaInfo = mi;
        context = ctx;
        preferences = prefs;

        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.CAST_DEVICE_SELECTED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_DEVICE_UNSELECTED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_SAVER_DELAY_CHANGED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_BACKGROUND_CHANGED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_NEXT_SONG_CHANGED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_AUDIO_INFO_CHANGED");
        filter.addAction("com.garmerex.android.squeezectrl.CAST_PROGRESS_CHANGED");
        broadcastManager.registerReceiver(receiver, filter);

        final MediaRouter router = MediaRouter.getInstance(context);
        final MediaRouteSelector recoverySelector = new MediaRouteSelector.Builder()
                .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(context.getResources().getString(R.string.app_id)))
                .build();
        if (router.isRouteAvailable(recoverySelector, 0)) {
            castDevice = CastDevice.getFromBundle(router.updateSelectedRoute(recoverySelector).getExtras());
            if (castDevice != null) {
                launchReceiver();
            }
        }
    }

    /**
     * Incoming messages from the receiver are only logged. Registration in the connected callback
     * and removal in teardown() both use the namespace from this resource.
     */
    final class MessageListener implements Cast.MessageReceivedCallback {
        public final String getNamespace() {
            return context.getString(R.string.cast_namespace);
        }
        @Override
        public final void onMessageReceived(final String message) {
            Log.d(TAG, "onMessageReceived: " + message);
        }
    }

    final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        /**
         * Connected callback. After a suspension it either ends the session or re-registers the
         * existing channel. On a first connect it launches the app by app_id and builds the
         * channel only once the launch result succeeds.
         */
        @Override
        public final void onConnected(final Bundle hint) {
            final GoogleApiClient client = apiClient;
            if (client == null) {
                // teardown() has been called before this callback could run.
                return;
            }
            Log.d(TAG, "onConnected");
            try {
                // Resuming after a suspension does not relaunch the app. The flag in the hint
                // decides whether the session is over.
                if (suspended) {
                    suspended = false;
                    if (hint != null
                            && hint.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                        Log.d(TAG, "App is no longer running");
                        teardown();
                    } else {
                        try {
                            Cast.CastApi.setMessageReceivedCallbacks(apiClient, channel.getNamespace(), channel);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while creating channel", e);
                            teardown();
                        }
                    }
                } else {
                    Cast.CastApi.launchApplication(apiClient, context.getString(R.string.app_id))
                    .setResultCallback(new ResultCallback() {
                        @Override
                        public final void onResult(final Result launchResult) {
                            final Cast.ApplicationConnectionResult result = (Cast.ApplicationConnectionResult) launchResult;
                            // apiClient is rechecked because teardown() may have run while the
                            // launch was pending.
                            if (apiClient == null || !result.getStatus().isSuccess()) {
                                // null if teardown() was called before this callback had a chance to run
                                Log.e(TAG, "application could not launch");
                                teardown();
                                return;
                            }
                            // channelReady is set before the channel is registered. This lets
                            // teardown() end the session even if registration then throws.
                            sessionId = result.getSessionId();
                            channelReady = true;

                            channel = new MessageListener();
                            try {
                                Cast.CastApi.setMessageReceivedCallbacks(apiClient, channel.getNamespace(), channel);
                                // The first status push happens only after the channel exists;
                                // sendStatus() returns early while channel is null.
                                sendStatus();
                            } catch (IOException e) {
                                Log.e(TAG, "Exception while creating channel", e);
                                teardown();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to launch application", e);
                teardown();
            }
        }

        @Override
        public final void onConnectionSuspended(final int cause) {
            Log.d(TAG, "onConnectionSuspended " + cause);
            // While suspended, sendStatus() sends nothing until the connected callback clears this
            // flag.
            suspended = true;
        }

        @Override
        public final void onConnectionFailed(final ConnectionResult result) {
            Log.e(TAG, "onConnectionFailed ");
            teardown();
        }
    }

    private String lastArtworkUrl;
    private String lastNextArtworkUrl;
    final ImageLoadingListener nextArtworkCallback = new ImageLoadingListener() {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                final Bitmap.Config conf = bitmap.getConfig();
                if (conf != null) {
                    sendImage("nextArtwork", bitmap.copy(conf, false));
                }
            } else {
                sendImage("nextArtwork", null);
            }
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason b) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };
    final ImageLoadingListener artworkCallback = new ImageLoadingListener() {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                final Bitmap.Config conf = bitmap.getConfig();
                if (conf != null) {
                    sendImage("artwork", bitmap.copy(conf, false));
                }
            } else {
                sendImage("artwork", null);
            }
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason b) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        // The five settings and playback actions all resend the full status rather than a partial
        // update.
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garmerex.android.squeezectrl.CAST_DEVICE_SELECTED":
                        castDevice = CastDevice.getFromBundle(intent.getBundleExtra("castInfo"));
                        launchReceiver();
                        break;
                    case "com.garmerex.android.squeezectrl.CAST_DEVICE_UNSELECTED":
                        teardown();
                        break;
                    case "com.garmerex.android.squeezectrl.CAST_SAVER_DELAY_CHANGED":
                    case "com.garmerex.android.squeezectrl.CAST_BACKGROUND_CHANGED":
                    case "com.garmerex.android.squeezectrl.CAST_AUDIO_INFO_CHANGED":
                    case "com.garmerex.android.squeezectrl.CAST_NEXT_SONG_CHANGED":
                    case "com.garmerex.android.squeezectrl.CAST_PROGRESS_CHANGED":
                        sendStatus();
                        break;
                }
            }
        }
    };

    /**
     * Clearing both last-URLs makes the first status of the new session carry the artwork again.
     * Exceptions here are logged, not thrown.
     */
    final void launchReceiver() {
        lastArtworkUrl = null;
        lastNextArtworkUrl = null;
        try {
            final Cast.Listener listener = new Cast.Listener() {
                @Override
                public final void a() {
                    // Any callback from this listener ends the session.
                    teardown();
                }
            };
            final ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks();
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Cast.API, new Cast.CastOptions.Builder(castDevice, listener).build())
                    .addConnectionCallbacks(connectionCallbacks).addOnConnectionFailedListener(connectionCallbacks).build();
            apiClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "Failed launchReceiver", e);
        }
    }

    /**
     * Closes the channel and the session only if the launch got as far as channelReady, else only
     * disconnects the client, then resets all session fields. castDevice is cleared too, so
     * reconnecting needs a new device selection or the constructor's recovery.
     */
    final void teardown() {
        Log.d(TAG, "teardown");
        if (apiClient != null) {
            if (channelReady) {
                if (apiClient.isConnected() || apiClient.isConnecting()) {
                    try {
                        Cast.CastApi.stopApplication(apiClient, sessionId);
                        if (channel != null) {
                            Cast.CastApi.removeMessageReceivedCallbacks(apiClient, channel.getNamespace());
                            channel = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    } catch (Exception e) {
                        // ignore
                    }
                    apiClient.disconnect();
                }
                channelReady = false;
            } else if (apiClient.isConnected() || apiClient.isConnecting()) {
                apiClient.disconnect();
            }
            apiClient = null;
        }
        castDevice = null;
        suspended = false;
        sessionId = null;
    }

    final void sendStatus() {
        // Nothing is sent before the channel exists or while the connection is suspended.
        if (apiClient == null || channel == null || suspended) return;

        try {
            final HashMap<String, Object> statusInfo = new HashMap<>();
            statusInfo.put("language", Locale.getDefault().getLanguage());
            statusInfo.put("title", mediaInfo.track);
            statusInfo.put("album", mediaInfo.album);
            statusInfo.put("artist", mediaInfo.artist);
            // 0 and any unknown value send an empty string, 1 sends the format info and 2
            // sends the replay gain info.
            switch (preferences.getInt("castShowAudioInfo",0)) {
                default:
                case 0:
                    statusInfo.put("audioInfo", "");
                break;
                case 1:
                    statusInfo.put("audioInfo", mediaInfo.formatInfo);
                    break;
                case 2:
                    statusInfo.put("audioInfo", mediaInfo.replayGainInfo);
                    break;
            }
            if (preferences.getBoolean("castShowProgress", true)) {
                // Rounded to whole seconds, e.g. 83.6 s is sent as 84.
                statusInfo.put("currTime", (int) Math.round(mediaInfo.progressSeconds));
                statusInfo.put("totalTime", (int) Math.round(mediaInfo.durationSeconds));
            }
            statusInfo.put("duration", SqueezeUtils.formatDuration(mediaInfo.durationSeconds));
            if (mediaInfo.thumbnailCover instanceof String) {
                // Artwork is sent only when its URL changes. An unchanged URL leaves the "artwork"
                // key out of the message entirely.
                if (!mediaInfo.thumbnailCover.equals(lastArtworkUrl)) {
                    lastArtworkUrl = (String) mediaInfo.thumbnailCover;
                    // While the artwork needs a login, an empty value is sent now. The image is
                    // fetched on the main looper, and artworkCallback later sends it as a separate
                    // image message.
                    if (mediaInfo.artworkNeedsLogin) {
                        statusInfo.put("artwork", "");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SqueezeCtrl.imageLoader.loadImage((String) mediaInfo.thumbnailCover, SqueezeCtrl.artworkSize,
                                        SqueezeCtrl.artworkOptions, artworkCallback);
                            }
                        });
                    } else {
                        statusInfo.put("artwork", mediaInfo.thumbnailCover);
                    }
                }
            } else {
                // A missing or non-String cover clears the artwork and forgets the last URL, so
                // the next real URL is sent again.
                statusInfo.put("artwork", "");
                lastArtworkUrl = null;
            }
            statusInfo.put("playerName", mediaInfo.playerName);
            statusInfo.put("isPlaying", mediaInfo.playing);
            statusInfo.put("saverDelay", preferences.getInt("castSaverDelay", 10));
            statusInfo.put("background", preferences.getString("castBackground", "gray").toLowerCase());
            // Next-song artwork follows the same change-only rule as the current artwork. Turning
            // the option off blanks both fields and forgets the URL.
            if (preferences.getBoolean("castShowNextSong", true)) {
                statusInfo.put("nextTitle", mediaInfo.nextTitle);
                if (mediaInfo.nextArtwork instanceof String) {
                    if (!mediaInfo.nextArtwork.equals(lastNextArtworkUrl)) {
                        lastNextArtworkUrl = (String) mediaInfo.nextArtwork;
                        if (mediaInfo.artworkNeedsLogin) {
                            statusInfo.put("nextArtwork", "");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    SqueezeCtrl.imageLoader.loadImage((String) mediaInfo.nextArtwork, SqueezeCtrl.nextArtworkSize,
                                            SqueezeCtrl.nextArtworkOptions, nextArtworkCallback);
                                }
                            });
                        } else {
                            statusInfo.put("nextArtwork", mediaInfo.nextArtwork);
                        }
                    }
                } else {
                    statusInfo.put("nextArtwork", "");
                    lastNextArtworkUrl = null;
                }
            } else {
                statusInfo.put("nextTitle", "");
                statusInfo.put("nextArtwork", "");
                lastNextArtworkUrl = null;
            }

            if (apiClient.isConnected()) {
                Cast.CastApi.sendMessage(apiClient, channel.getNamespace(), JSON.toString(statusInfo)).setResultCallback(new ResultCallback() {
                    @Override
                    public final void onResult(final Result result) {
                        if (!((Status) result).isSuccess()) {
                            Log.e(TAG, "Sending message failed");
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while sending message", e);
        }
    }

    /**
     * Sends one image as Base64 JPEG under typeName. With a null image, only the artPkg flag is
     * sent.
     */
    private void sendImage(final String typeName, final Bitmap originalImage) {
        if (apiClient == null || channel == null) return;

        final HashMap<String, Object> artInfo = new HashMap<>();
        artInfo.put("artPkg", "true");
        if (originalImage != null) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ratio;
                Base64OutputStream base64 = new Base64OutputStream(baos, Base64.NO_WRAP);
                originalImage.compress(Bitmap.CompressFormat.JPEG, ratio=100, base64);
                // Closing writes the last bytes and the padding.
                base64.close();
                // The 60000 limit applies to the Base64 text, which is about 45000 bytes of JPEG.
                if (baos.size() > 60000) {
                    // ratio we aim to before decreasing it
                    float desiredRatio = 90f;

                    // Starts from 90 scaled by how far the first encoding already shrank the
                    // bitmap. For example, 80000 Base64 chars from a 400000-byte bitmap gives 90 ×
                    // (1 − 0.2) = 72.
                    ratio = (int) (desiredRatio * (1f - (((float) baos.size()) / originalImage.getByteCount())));
                    baos.reset();
                    base64 = new Base64OutputStream(baos, Base64.NO_WRAP);
                    originalImage.compress(Bitmap.CompressFormat.JPEG, ratio, base64);
                    base64.close();

                    while (baos.size() > 60000) {
                        ratio = ratio - 5;
                        // If no quality above 0 fits, the method returns without sending anything
                        // for this image.
                        if (ratio <= 0) { return; }
                        baos.reset();
                        base64 = new Base64OutputStream(baos, Base64.NO_WRAP);
                        originalImage.compress(Bitmap.CompressFormat.JPEG, ratio, base64);
                        base64.close();
                    }
                }
                artInfo.put(typeName, baos.toString("UTF-8"));
                Log.d(TAG, "Encoded " + typeName + " image, ratio:" + ratio + " size:" + baos.size());
            } catch (Exception e) {
                Log.e(TAG, "Exception while encoding " + typeName + " image", e);
            }
        }

        try {
            Cast.CastApi.sendMessage(apiClient, channel.getNamespace(), JSON.toString(artInfo)).setResultCallback(new ResultCallback() {
                @Override
                public final void onResult(final Result result) {
                    final Status status = (Status) result;
                    if (!status.isSuccess()) {
                        Log.e(TAG, "Sending " + typeName + " image failed " + status.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception while sending image", e);
        }
    }
}
