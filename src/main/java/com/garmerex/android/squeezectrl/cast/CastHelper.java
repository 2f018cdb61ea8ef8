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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.SqueezeUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.j;
import com.google.android.gms.common.api.k;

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
    com.google.android.gms.common.api.f apiClient;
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
            castDevice = CastDevice.a(router.updateSelectedRoute(recoverySelector).getExtras());
            if (castDevice != null) {
                launchReceiver();
            }
        }
    }

    /**
     * Incoming messages from the receiver are only logged. Registration in the connected callback
     * and removal in teardown() both use the namespace from this resource.
     */
    final class MessageListener implements com.google.android.gms.cast.b.e {
        public final String getNamespace() {
            return context.getString(R.string.cast_namespace);
        }
        @Override
        public final void a(final String message) {
            Log.d(TAG, "onMessageReceived: " + message);
        }
    }

    final class ConnectionCallbacks implements com.google.android.gms.common.api.f.b, com.google.android.gms.common.api.f.c {

        /**
         * Connected callback. After a suspension it either ends the session or re-registers the
         * existing channel. On a first connect it launches the app by app_id and builds the
         * channel only once the launch result succeeds.
         */
        @Override
        public final void a(final Bundle hint) {
            final com.google.android.gms.common.api.f client = apiClient;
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
                            com.google.android.gms.cast.b.b.a(apiClient, channel.getNamespace(), channel);
                        } catch (IOException e) {
                            Log.e(TAG, "Exception while creating channel", e);
                            teardown();
                        }
                    }
                } else {
                    com.google.android.gms.cast.b.b.a(apiClient, context.getString(R.string.app_id))
                    .a(new k() {
                        @Override
                        public final void a(final j launchResult) {
                            final com.google.android.gms.cast.b.a_2 result = (com.google.android.gms.cast.b.a_2) launchResult;
                            // apiClient is rechecked because teardown() may have run while the
                            // launch was pending.
                            if (apiClient == null || !result.b().a()) {
                                // null if teardown() was called before this callback had a chance to run
                                Log.e(TAG, "application could not launch");
                                teardown();
                                return;
                            }
                            // channelReady is set before the channel is registered. This lets
                            // teardown() end the session even if registration then throws.
                            sessionId = result.a();
                            channelReady = true;

                            channel = new MessageListener();
                            try {
                                com.google.android.gms.cast.b.b.a(apiClient, channel.getNamespace(), channel);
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
        public final void a(final int cause) {
            Log.d(TAG, "onConnectionSuspended " + cause);
            // While suspended, sendStatus() sends nothing until the connected callback clears this
            // flag.
            suspended = true;
        }

        @Override
        public final void a(final com.google.android.gms.common.a_2 result) {
            Log.e(TAG, "onConnectionFailed ");
            teardown();
        }
    }

    private String lastArtworkUrl;
    private String lastNextArtworkUrl;
    final com.d.a.b.f.a_2 nextArtworkCallback = new com.d.a.b.f.a_2() {
        @Override
        public void b() {
        }

        @Override
        public void a(String s, Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                final android.graphics.Bitmap.Config conf = bitmap.getConfig();
                if (conf != null) {
                    String key = "nextArtwork";
                    sendImage(key, bitmap.copy(conf, false));
                }
            } else {
                String key = "nextArtwork";
                sendImage(key, null);
            }
        }

        @Override
        public void a(String s, com.d.a.b.a.b b) {
        }

        @Override
        public void q_() {
        }
    };
    final com.d.a.b.f.a_2 artworkCallback = new com.d.a.b.f.a_2() {
        @Override
        public void b() {
        }

        @Override
        public void a(String s, Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                final android.graphics.Bitmap.Config conf = bitmap.getConfig();
                if (conf != null) {
                    String key = "artwork";
                    sendImage(key, bitmap.copy(conf, false));
                }
            } else {
                String key = "artwork";
                sendImage(key, null);
            }
        }

        @Override
        public void a(String s, com.d.a.b.a.b b) {
        }

        @Override
        public void q_() {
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
                        castDevice = CastDevice.a(intent.getBundleExtra("castInfo"));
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
            final com.google.android.gms.cast.b.d listener = new com.google.android.gms.cast.b.d() {
                @Override
                public final void a() {
                    // Any callback from this listener ends the session.
                    teardown();
                }
            };
            final ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks();
            final com.google.android.gms.cast.b.c.a_2 apiOptionsBuilder = new com.google.android.gms.cast.b.c.a_2(castDevice, listener);
            apiClient = new com.google.android.gms.common.api.f.a_2(context).a(com.google.android.gms.cast.b.a,
                    apiOptionsBuilder.a()).a((com.google.android.gms.common.api.f.b) connectionCallbacks).a((com.google.android.gms.common.api.f.c) connectionCallbacks).a();
            apiClient.b();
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
                if (apiClient.d() || apiClient.e()) {
                    try {
                        com.google.android.gms.cast.b.b.b(apiClient, sessionId);
                        if (channel != null) {
                            com.google.android.gms.cast.b.b.c(apiClient, channel.getNamespace());
                            channel = null;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception while removing channel", e);
                    } catch (Exception e) {
                        // ignore
                    }
                    apiClient.c();
                }
                channelReady = false;
            } else if (apiClient.d() || apiClient.e()) {
                apiClient.c();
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
            final String language = Locale.getDefault().getLanguage();
            final HashMap<String, Object> statusInfo = new HashMap<>();
            statusInfo.put("language", language);
            statusInfo.put("title", mediaInfo.track);
            statusInfo.put("album", mediaInfo.album);
            statusInfo.put("artist", mediaInfo.artist);
            // 0 and any unknown value send an empty string, 1 sends the folder and 2 sends the
            // source name.
            switch (preferences.getInt("castShowAudioInfo",0)) {
                default:
                case 0:
                    statusInfo.put("audioInfo", "");
                break;
                case 1:
                    statusInfo.put("audioInfo", mediaInfo.folder);
                    break;
                case 2:
                    statusInfo.put("audioInfo", mediaInfo.sourceName);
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
                    // While loading, an empty value is sent now. The image is fetched on the main
                    // looper, and artworkCallback later sends it as a separate image message.
                    if (mediaInfo.loading) {
                        statusInfo.put("artwork", "");
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SqueezeCtrl.imageLoader.a((String) mediaInfo.thumbnailCover, SqueezeCtrl.artworkSize,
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
            statusInfo.put("playerName", mediaInfo.genre);
            statusInfo.put("isPlaying", mediaInfo.playing);
            statusInfo.put("saverDelay", preferences.getInt("castSaverDelay", 10));
            statusInfo.put("background", preferences.getString("castBackground", "gray").toLowerCase());
            // Next-song artwork follows the same change-only rule as the current artwork. Turning
            // the option off blanks both fields and forgets the URL.
            if (preferences.getBoolean("castShowNextSong", true)) {
                statusInfo.put("nextTitle", mediaInfo.albumArtist);
                if (mediaInfo.mediumCoverSecond instanceof String) {
                    if (!mediaInfo.mediumCoverSecond.equals(lastNextArtworkUrl)) {
                        lastNextArtworkUrl = (String) mediaInfo.mediumCoverSecond;
                        if (mediaInfo.loading) {
                            statusInfo.put("nextArtwork", "");
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SqueezeCtrl.imageLoader.a((String) mediaInfo.mediumCoverSecond, SqueezeCtrl.nextArtworkSize,
                                            SqueezeCtrl.nextArtworkOptions, nextArtworkCallback);
                                }
                            });
                        } else {
                            statusInfo.put("nextArtwork", mediaInfo.mediumCoverSecond);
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

            if (apiClient.d()) {
                com.google.android.gms.cast.b.b.a(apiClient, channel.getNamespace(), JSON.toString(statusInfo)).a(new k() {
                    @Override
                    public final void a(final j result) {
                        if (!((Status) result).a()) {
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
            com.google.android.gms.cast.b.b.a(apiClient, channel.getNamespace(), JSON.toString(artInfo)).a(new k() {
                @Override
                public final void a(final j result) {
                    final Status status = (Status) result;
                    if (!status.a()) {
                        Log.e(TAG, "Sending " + typeName + " image failed " + status.toString());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception while sending image", e);
        }
    }
}
