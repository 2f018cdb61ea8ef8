package com.garmerex.android.squeezectrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import com.garmerex.android.squeezectrl.cast.PlayerState;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import static com.garmerex.android.squeezectrl.cast.DisplayMode.*;

/**
 * This class is responsible for displaying and updating the current status notification
 * (icon and remote view).
 *
 * The actual showing of the notification is dependent on the sdk version to ensure
 * backward compatibility.
 */
final class NotificationProvider {
    // Sizes used when scaling the artwork for the notification
    private static final int smallArtSize = (int)(95f * SqueezeCtrl.density + 0.5f);
    /**
     * dp are converted to pixels, and +0.5 rounds to the nearest value. At density 1.5, 115 dp
     * gives 172.5 + 0.5 = 173 px.
     */
    private static final int largeArtSize = (int)(115f * SqueezeCtrl.density + 0.5f);
    private static final int bigArtSize = (int)(478f * SqueezeCtrl.density + 0.5f);
    private final ImageSize artSize = new ImageSize(SqueezeCtrl.coverSide, SqueezeCtrl.coverSide);
    /** Is notification active and visible? */
    private static boolean foreground = false;
    // Notification related classes
    private static ServerManager server;
    private static Notification.Builder notificationBuilder;
    /**
     * A static snapshot of what is shown. updateNotification diffs against it, and the artwork
     * task and listeners write into it.
     */
    private static final CoverItemData state = new CoverItemData();
    private final PlayerState player;
    private static SharedPreferences prefs;
    private final Object lock = new Object();

    /**
     * Constructor stores the given objects and creates the notification channel where needed.
     *
     * @param server service used to show the notification
     * @param player {@link com.garmerex.android.squeezectrl.cast.PlayerState} instance to use
     * @param prefs current {@link SharedPreferences} storage object
     */
    NotificationProvider(ServerManager server, PlayerState player, SharedPreferences prefs) {
        NotificationProvider.server = server;
        // The builder is static and tied to a context, so a new provider drops it and rebuilds it
        // from the new server. server and prefs are static as well and are replaced for all
        // instances.
        notificationBuilder = null;
        this.player = player;
        NotificationProvider.prefs = prefs;

        // Create a channel for android 8.x and up
        if(android.os.Build.VERSION.SDK_INT > 25) {
            // The channel id must match the one passed to the builder on API 26+. IMPORTANCE_LOW
            // keeps updates silent.
            NotificationManager nm = (NotificationManager)NotificationProvider.server.getSystemService(Context.NOTIFICATION_SERVICE);
            if(nm != null) {
                NotificationChannel nc = new NotificationChannel("sqzctrl", "Squeeze Ctrl", NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(nc);
            }
        }
    }

    /**
     * This static method builds a remote view to show current track details in proper fashion.
     *
     * @param ctx     context
     * @param item    track details to show
     * @param hasPos  whether to show the progress bar
     * @param showVol whether to show the volume buttons
     * @return a RemoteViews object ready to be consumed by any invocation
     */
    private static RemoteViews buildRemoteViews(Context ctx, CoverItemData item, boolean hasPos, boolean showVol) {
        RemoteViews view;
        Intent intent;
        final String pkgName = ctx.getPackageName();

        // Build the correct remote view depending on status
        switch(item.sourceType) {
            // Default remote player view
            default:
                // Covers PLAYER and any mode not listed below, so view is always assigned.
                view = new RemoteViews(pkgName, R.layout.dashboard_normal);

                // Volume controls
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_VOLDN");
                // All requests use code 0. Intents with different actions still yield distinct
                // PendingIntents because the action is part of PendingIntent matching.
                view.setOnClickPendingIntent(R.id.voldn, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_VOLUP");
                view.setOnClickPendingIntent(R.id.volup, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                // Play control buttons
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_REW");
                view.setOnClickPendingIntent(R.id.rew, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_PLAY");
                view.setOnClickPendingIntent(R.id.play, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_FWD");
                view.setOnClickPendingIntent(R.id.fwd, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                // Close self
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE");
                view.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                // Set texts and progress bar
                view.setTextViewText(R.id.title, item.title);
                view.setTextViewText(R.id.artist, item.subtitle);
                // The bar maximum is the rounded duration and the progress is the rounded
                // position. For example, 215.4 s and 60.6 s give 215 and 61. Without a position
                // the bar shows a fixed empty 100/0.
                if(hasPos)
                    view.setProgressBar(R.id.progress, (int)Math.round(item.ratio), (int)Math.round(item.position), false);
                else
                    view.setProgressBar(R.id.progress, 100, 0, false);
                view.setInt(R.id.play, "setImageResource", (item.selected ? R.drawable.dash_pause : R.drawable.dash_play));

                if(showVol) {
                    view.setViewVisibility(R.id.voldn, View.VISIBLE);
                    view.setViewVisibility(R.id.volup, View.VISIBLE);
                } else {
                    view.setViewVisibility(R.id.voldn, View.GONE);
                    view.setViewVisibility(R.id.volup, View.GONE);
                }
                break;

            case NO_PLAYER:
                view = new RemoteViews(pkgName, R.layout.dashboard_noplayer);

                // Close self
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE");
                view.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                break;

            case CONNECTION_BROKEN:
                view = new RemoteViews(pkgName, R.layout.dashboard_reconnect);

                // Close self
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE");
                view.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                break;

            case NOT_CONNECTED:
                view = new RemoteViews(pkgName, R.layout.dashboard_connect);

                // Start connect
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CONNECT");
                view.setOnClickPendingIntent(R.id.connect_button, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));

                // Close self
                intent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE");
                view.setOnClickPendingIntent(R.id.close, PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
                break;
        }

        // Background color/image
        if(item.flags == 0 && (item.bitmap != null && !item.bitmap.isRecycled())) {
            view.setViewVisibility(R.id.bg_color, View.GONE);
            view.setViewVisibility(R.id.bg_image, View.VISIBLE);
            view.setImageViewBitmap(R.id.bg_image, item.bitmap);
            // setImageAlpha exists only from API 16, so older versions call setAlpha.
            if(android.os.Build.VERSION.SDK_INT < 16) view.setInt(R.id.bg_image, "setAlpha", item.alpha);
            else view.setInt(R.id.bg_image, "setImageAlpha", item.alpha);
        } else {
            // Reached when a colour is set or no usable bitmap exists. flags is then applied as a
            // drawable resource id.
            view.setViewVisibility(R.id.bg_image, View.GONE);
            view.setViewVisibility(R.id.bg_color, View.VISIBLE);
            if(android.os.Build.VERSION.SDK_INT < 16) view.setInt(R.id.bg_color, "setAlpha", item.alpha);
            else view.setInt(R.id.bg_color, "setImageAlpha", item.alpha);
            view.setImageViewResource(R.id.bg_color, item.flags);
        }

        return view;
    }

    /**
     * Helper method that really creates new notification.
     *
     * @return the built notification
     */
    private static Notification buildNotification(Context ctx, CoverItemData item) {
        RemoteViews view, bigView = null;
        PendingIntent intent;

        // If the notification builder is not yet initialized
        if(notificationBuilder == null) {
            // The builder is made once and reused. Only the content views change on later builds,
            // so ongoing, alert-once and the intents persist.
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent deleteIntent = new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE");
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(ctx, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // The channel is needed on Android 8.x and up
            notificationBuilder = (android.os.Build.VERSION.SDK_INT > 25 ? new Notification.Builder(ctx, "sqzctrl") : new Notification.Builder(ctx));
            notificationBuilder.setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(intent)
                    .setDeleteIntent(deletePendingIntent)
                    .setSmallIcon(R.drawable.small_icon);
        }

        // Create the collapsed remote view and attach it to the notification
        boolean useBar = prefs.getBoolean("notificationProgressBar", true);
        boolean showVol = !prefs.getBoolean("hideVolume", false);
        // Both branches build the same view. The builder setter that takes it differs by API
        // level.
        if(android.os.Build.VERSION.SDK_INT > 23) {
            view = buildRemoteViews(NotificationProvider.server, item, useBar, showVol);
            notificationBuilder.setCustomContentView(view);
        } else {
            view = buildRemoteViews(NotificationProvider.server, item, useBar, showVol);
            notificationBuilder.setContent(view);
        }

        // Before JB expanded remote views are not supported
        if(android.os.Build.VERSION.SDK_INT < 16) {
            // Below API 16 only the collapsed view is used, and priority, visibility and the
            // expanded view are skipped.
            return notificationBuilder.getNotification();
        }

        // Notification priority
        if(android.os.Build.VERSION.SDK_INT < 26)
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        // Android 5 and up contains lockscreen-visibility flag which we want this to be open
        if(android.os.Build.VERSION.SDK_INT > 20) {
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if(item.sourceType == PLAYER) {
            bigView = new RemoteViews(NotificationProvider.server.getPackageName(), R.layout.dashboard_big);

            // Volume controls
            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_VOLDN"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.voldn, intent);

            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_VOLUP"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.volup, intent);

            // Play control buttons
            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_REW"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.rew, intent);

            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_PLAY"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.play, intent);

            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_FWD"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.fwd, intent);

            // Close self
            intent = PendingIntent.getBroadcast(NotificationProvider.server, 0,
                    new Intent("com.garmerex.android.squeezectrl.REMOTE_CLOSE"), PendingIntent.FLAG_IMMUTABLE);
            bigView.setOnClickPendingIntent(R.id.close, intent);

            // cover_art always shows the placeholder. The real artwork goes into album_art below.
            bigView.setImageViewResource(R.id.cover_art, R.drawable.no_cover_small);

            // Set texts and progress bar
            bigView.setTextViewText(R.id.title, item.title);
            bigView.setTextViewText(R.id.artist, item.subtitle);
            if(useBar)
                bigView.setProgressBar(R.id.progress, (int)Math.round(item.ratio), (int)Math.round(item.position), false);
            else
                bigView.setProgressBar(R.id.progress, 100, 0, false);
            bigView.setInt(R.id.play, "setImageResource", (item.selected ? R.drawable.dash_pause : R.drawable.dash_play));

            if(showVol) {
                bigView.setViewVisibility(R.id.voldn, View.VISIBLE);
                bigView.setViewVisibility(R.id.volup, View.VISIBLE);
            } else {
                bigView.setViewVisibility(R.id.voldn, View.GONE);
                bigView.setViewVisibility(R.id.volup, View.GONE);
            }

            // Background color/image
            if(item.flags == 0 && (item.placeholderBitmap != null && !item.placeholderBitmap.isRecycled())) {
                bigView.setViewVisibility(R.id.bg_color, View.GONE);
                bigView.setViewVisibility(R.id.bg_image, View.VISIBLE);
                bigView.setImageViewBitmap(R.id.bg_image, item.placeholderBitmap);
                bigView.setInt(R.id.bg_image, "setImageAlpha", item.alpha);
            } else {
                bigView.setViewVisibility(R.id.bg_image, View.GONE);
                bigView.setViewVisibility(R.id.bg_color, View.VISIBLE);
                bigView.setInt(R.id.bg_color, "setImageAlpha", item.alpha);
                bigView.setImageViewResource(R.id.bg_color, item.flags);
            }

            // Album art: a resource id, a loaded bitmap or the default cover
            if(item.id > 0) {
                // loadingImage holds player.smallCover. A Number is applied as a drawable id.
                // Otherwise the copy that imageListener stored in extraData is used, or the
                // default cover if there is none.
                if(item.loadingImage instanceof Number) {
                    bigView.setImageViewResource(R.id.album_art, ((Number)item.loadingImage).intValue());
                } else {
                    if((item.extraData != null && item.extraData instanceof Bitmap) &&
                            !((Bitmap) item.extraData).isRecycled())
                        bigView.setImageViewBitmap(R.id.album_art, (Bitmap)item.extraData);
                    else
                        bigView.setImageViewResource(R.id.album_art, R.drawable.no_cover_small);
                }
            } else {
                // With a trackCount of 0 or less, the album art area is left transparent.
                bigView.setImageViewResource(R.id.album_art, android.R.color.transparent);
            }
        }

        // Finally apply the remote view and build the notification
        if(android.os.Build.VERSION.SDK_INT > 23) {
            // Since the builder is reused, bigView being null outside PLAYER removes the expanded
            // view left by an earlier mode.
            notificationBuilder.setCustomBigContentView(bigView);
            return notificationBuilder.build();
        } else {
            Notification n = notificationBuilder.build();
            n.bigContentView = bigView;
            return n;
        }
    }

    /**
     * Class using {@link AsyncTask} for purposes of scaling bitmaps off the UI thread and updating them
     * in the notification.
     */
    static final class ArtworkTask extends AsyncTask<Bitmap, Void, Boolean> {
        private final String key;

        ArtworkTask(String k) {
            super();
            this.key = k;
        }

        /**
         * Helper to return custom scaled bitmap.
         *
         * @param artwork original bitmap
         * @param cropSize how much to scale to
         * @return scaled bitmap or NULL if an exception occured
         */
        private static Bitmap scaleBitmap(Bitmap artwork, int cropSize) {
            Bitmap bitmap = null;

            try {
                // Every Throwable, including OutOfMemoryError, is logged and turned into null. A
                // null bitmap later shows the colour background.
                bitmap =  SqueezeUtils.scaleAndCrop(artwork, cropSize, bigArtSize, true, false, false);
            } catch(OutOfMemoryError e) {
                Log.e("NotificationProvider", e.getMessage(), e);
            } catch(Throwable e) {
                Log.e("NotificationProvider", e.getMessage(), e);
            }

            return bitmap;
        }

        /**
         * Runs on the background thread. Scaling comes before the tag check, so a result for a
         * cover that was replaced while scaling is dropped and FALSE is returned. That leaves
         * state's bitmaps untouched.
         */
        private synchronized Boolean processArtwork(Bitmap... artworks) {
            // We wait until everything is done on this side, before setting the info to main CoverItemData class.
            final Bitmap[] scaledBitmaps = {null, null};

            if((artworks == null || artworks.length == 0) ||
                    (artworks[0] == null || artworks[0].isRecycled()))
                return Boolean.FALSE;

            // Create bitmap for the collapsed view background
            scaledBitmaps[0] =  scaleBitmap(artworks[0], smallArtSize);
            // When the helper hands back the input object itself, a copy is taken so state holds a
            // bitmap of its own rather than the one passed in.
            if(scaledBitmaps[0] == artworks[0])
                scaledBitmaps[0] = artworks[0].copy(artworks[0].getConfig(), false);

            if(android.os.Build.VERSION.SDK_INT > 15) {
                // Create bitmap for BigView
                scaledBitmaps[1] = scaleBitmap(artworks[0], largeArtSize);
                if(scaledBitmaps[1] == artworks[0])
                    scaledBitmaps[1] = artworks[0].copy(artworks[0].getConfig(), false);
            }

            // Make sure the tag is still the same
            if(key == null || !key.equals(NotificationProvider.state.tag))
                return Boolean.FALSE;

            // We can go ahead and merge this
            NotificationProvider.state.bitmap = scaledBitmaps[0];
            // Stays null below API 16, so the expanded view then falls back to the flags colour.
            NotificationProvider.state.placeholderBitmap = scaledBitmaps[1];

            return Boolean.TRUE;
        }

        @Override
        protected final Boolean doInBackground(Bitmap... artworks) {
            return processArtwork(artworks);
        }

        @Override
        protected final void onPostExecute(Boolean okToUpdate) {
            // Runs on the UI thread. It only republishes while foreground, so a hide that ran
            // during scaling is not undone. On FALSE, a copy of state is shown with the last
            // background colour at full alpha, and state itself keeps its values.
            if(foreground) {
                if(okToUpdate) {
                    // The same id 1 is used everywhere, so each call replaces the one
                    // notification.
                    server.startForeground(1, buildNotification(server, state));
                } else {
                    CoverItemData fallbackItem = new CoverItemData(state);
                    // A non-zero flags value forces the colour branch in the views, where it is
                    // used as a drawable resource id.
                    fallbackItem.flags = SqueezeCtrl.backgroundColors[SqueezeCtrl.backgroundColors.length - 1];
                    fallbackItem.alpha = 255;
                    server.startForeground(1, buildNotification(server, fallbackItem));
                }
            }
        }
    }

    final class CoverLoadListener implements ImageLoadingListener {
        private final String url;

        CoverLoadListener(String url)  {
            super();
            this.url = url;
        }

        @Override
        public final void onLoadingStarted(String imageUri, View view) { }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Only the response for the URL this listener was made with is used, so late loads for
            // an earlier track are ignored.
            if((loadedImage != null) && imageUri.equals(url))
                new ArtworkTask(url).execute(loadedImage);
        }

        @Override
        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failure for another URL must not replace the current notification with the
            // fallback colour.
            if(!imageUri.equals(url))
                return;

            CoverItemData fallbackItem = new CoverItemData(state);
            fallbackItem.flags = SqueezeCtrl.backgroundColors[SqueezeCtrl.backgroundColors.length - 1];
            fallbackItem.alpha = 255;
            if(NotificationProvider.foreground) {
                server.startForeground(1, buildNotification(server, fallbackItem));
            }
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) { }
    }

    /**
     * Updates the notification from the current player state and reloads the artwork when needed.
     *
     * @param force fake state change which will cause update
     */
    private void updateNotification(boolean force) {
        // Comparing with state and saving into it happen under one lock, so two callers cannot
        // both act on the same diff.
        synchronized(lock) {
            // Find differences since last time
            int changed = ((state.sourceType != player.displayMode ||
                    !state.title.equals(player.track) ||
                    !state.subtitle.equals(player.artist) ||
                    state.ratio != player.durationSeconds ||
                    state.position != player.progressSeconds ||
                    state.selected != player.playing ||
                    state.id != player.trackCount ||
                    state.flags != player.backgroundDrawable ||
                    state.alpha != player.alpha) ? 1 : 0) |
                    ((player.backgroundDrawable == 0 && !(player.backgroundUri == null || player.backgroundUri.equals(state.tag))) ? 2 : 0) |
                    ((!state.loadingImage.equals(player.smallCover)) ? 4 : 0);

            // Save last state
            state.sourceType = player.displayMode;
            state.title = player.track;
            state.subtitle = player.artist;
            state.ratio = player.durationSeconds;
            state.position = player.progressSeconds;
            state.selected = player.playing;
            state.id = player.trackCount;
            state.flags = player.backgroundDrawable;
            state.alpha = player.alpha;
            state.tag = player.backgroundUri;
            state.loadingImage = player.smallCover;
            state.errorImage = player.displayIcon;

            // Bit 1 means a field shown in the views changed. Bit 2 means a new artwork tag
            // appeared while backgroundDrawable is 0; a null tag never sets it. Bit 4 means the small
            // cover changed. For example, a new title plus a new cover gives 1|4 = 5. The diff is
            // taken before state is overwritten, and state is saved before any rebuild, because
            // buildNotification reads state.
            if(changed > 0) {
                // Do we need to actually rebuild the notification?
                if((changed & 1) == 1 || force) {
                    // Only visible changes or force rebuild immediately. Artwork and icon loads
                    // rebuild later from their callbacks.
                    server.startForeground(1, buildNotification(server, state));
                }

                // Does the artwork need scaling?
                if((changed & 2) == 2 && !(state.tag == null || state.tag.isEmpty())) {
                    // Load the new artwork
                    SqueezeCtrl.coverLoader.loadImage(player.backgroundUri, this.artSize, new CoverLoadListener(state.tag));
                }

                // Is there need to update the placeholder image?
                if(android.os.Build.VERSION.SDK_INT > 15 && (changed & 4) == 4 && state.errorImage instanceof String) {
                    // Loaded only as a String URI and only on API 16+, where the expanded view
                    // that shows it exists.
                    SqueezeCtrl.iconLoader.loadImage((String) state.errorImage, SqueezeCtrl.itemSize, SqueezeCtrl.iconOptions, imageListener);
                }
            } else if(force) {
                // No differences, but an update was requested
                server.startForeground(1, buildNotification(server, state));
            }
        }
    }

    private final ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public final void onLoadingStarted(String imageUri, View view) { }

        @Override
        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Accepted only while the URI is still the current errorImage. A null, recycled or
            // config-less bitmap clears extraData, which shows the default cover.
            if(imageUri.equals(state.errorImage)) {
                // Defensive copy
                Bitmap.Config config = null;
                if(loadedImage != null && !loadedImage.isRecycled())
                    config = loadedImage.getConfig();
                if(config != null)
                    state.extraData = loadedImage.copy(config, false);
                else
                    state.extraData = null;
                if(NotificationProvider.foreground)
                    server.startForeground(1, buildNotification(server, state));
            }
        }

        @Override
        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // Drop the previous image and rebuild the notification, only while the URI is still
            // the current errorImage
            if(imageUri.equals(state.errorImage)) {
                state.extraData = null;
                if(NotificationProvider.foreground)
                    server.startForeground(1, buildNotification(server, state));
            }
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) { }
    };

    // These are the only ways this class can be interacted with.
    private final Handler handler = new Handler();
    /**
     * The handler is bound to the looper of the thread that built this provider, so these
     * runnables run there in posting order.
     */
    private Runnable startRunnable = new Runnable() {
        @Override
        public final void run() {
            NotificationProvider.foreground = true;
            updateNotification(true);
        }
    };
    private Runnable stopRunnable = new Runnable() {
        @Override
        public final void run() {
            NotificationProvider.foreground = false;
            server.stopForeground(true);
        }
    };
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            // A refresh queued before a hide does nothing once foreground is false.
            if(NotificationProvider.foreground)
                updateNotification(false);
        }
    };

    final void hideNotification() {
        // Pending start and refresh posts are cancelled so they cannot re-show the notification
        // after the stop. The stop is posted to stay ordered behind earlier posts.
        handler.removeCallbacks(startRunnable);
        handler.removeCallbacks(refreshRunnable);
        handler.post(stopRunnable);
    }

    final void showNotification(boolean immediate) {
        // A pending stop is cancelled first. With immediate set, the update runs synchronously on
        // the caller's thread instead of through the handler.
        handler.removeCallbacks(stopRunnable);
        if(immediate){
            NotificationProvider.foreground = true;
            updateNotification(true);
        } else {
            handler.post(startRunnable);
        }
    }

    final void refreshNotification() {
        handler.post(refreshRunnable);
    }
}
