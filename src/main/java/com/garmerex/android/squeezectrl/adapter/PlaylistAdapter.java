/*
 * Shows the playlist held by PlaylistManager, one row per track with its title and, when
 * showCovers is set, a cover image. The row count is cached in cachedCount and refreshed through
 * PlaylistDataObserver, which wraps the RecyclerView's observer and rereads the track count before
 * forwarding each change it handles. A local broadcast receiver registered at construction turns
 * every listed playlist event into notifyDataSetChanged, which passes through the wrapper and so
 * refreshes the count. Rows whose track is null show a loading text and the shared default cover.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.PlaylistManager;
import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Map;

/**
 * Adapts the current Squeezeserver playlist to a scrolled list view.
 *
 */
public final class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Resources resources;
    private PlaylistDataObserver dataObserver;
    /**
     * -1 means no count has been read yet; getItemCount fills it on first use and the data
     * observer overwrites it on each change it handles.
     */
    int cachedCount = -1;
    public boolean showCovers;
    /**
     * Position of the row drawn fully opaque; every other loaded row is drawn at half alpha.
     */
    public int highlightedPosition;
    /**
     * Static, so it is decoded once and shared by every adapter and row; its bounds are set to
     * SqueezeCtrl.iconSize the first time.
     */
    static BitmapDrawable defaultCover;
    public final LocalBroadcastManager broadcastManager;

    public PlaylistAdapter(Context context) {
        IntentFilter playlistFilter = new IntentFilter();

        playlistFilter.addCategory("com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.DURATION_CHANGE");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.TRACK_CHANGE");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.UPDATE_TRACK");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.PLAYLIST_RETURN");
        playlistFilter.addAction("com.garmerex.android.squeezectrl.RELOAD_PLAYLIST");

        broadcastManager = LocalBroadcastManager.getInstance(context);
        // From here on every matching broadcast rebinds all rows.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        this.resources = context.getResources();

        if (defaultCover == null) {
            defaultCover = new BitmapDrawable(resources,
                    BitmapFactory.decodeResource(resources, R.drawable.no_cover_small));

            int size = SqueezeCtrl.iconSize;
            defaultCover.setBounds(new Rect(0, 0, size, size));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;

        v = inflater.inflate(R.layout.h_playlist_item, parent, false);

        return new PlaylistViewHolder(v);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Only one observer is wrapped at a time: registering another unregisters the previous
        // wrapper, so only the latest observer receives change calls.
        if (dataObserver != null) {
            super.unregisterAdapterDataObserver(dataObserver);
        }

        dataObserver = new PlaylistDataObserver(observer);
        super.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistAdapter.PlaylistViewHolder h = (PlaylistAdapter.PlaylistViewHolder) holder;
        RelativeLayout.LayoutParams lparam;
        // A null track selects the loading branch below.
        Map<String, Object> track = PlaylistManager.getTrack(position);

        if (track != null) {
            lparam = (RelativeLayout.LayoutParams) h.titleView.getLayoutParams();
            h.titleView.setText((String) track.get("song_title"));
            if (showCovers) {
                // The title is pushed down by 5 times SqueezeCtrl.density when a cover is shown;
                // at density 2.0 that is a 10 pixel margin.
                lparam.topMargin = (int) (5 * SqueezeCtrl.density);
                Object icon = track.get("icon");
                if (icon instanceof Number) {
                    int resID = ((Number) icon).intValue();
                    Drawable img = null;
                    // Any of the three no-cover resources is replaced by the shared defaultCover
                    // instead of loading a new drawable.
                    if (resID == R.drawable.no_cover_medium || resID == R.drawable.no_cover_small ||
                            resID == R.drawable.no_cover) {
                        img = defaultCover;
                    } else {
                        // The one-argument getDrawable is used below API 22 and the theme-aware
                        // form from API 22 on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            img = resources.getDrawable(resID);
                        } else {
                            img = resources.getDrawable(resID, null);
                        }
                        if (img != null) {
                            int size = SqueezeCtrl.iconSize;
                            img.setBounds(new Rect(0, 0, size, size));
                        }
                    }
                    h.coverView.setImageDrawable(img);
                } else if (icon != null) {
                    // Any icon that is not a number is treated as an image address and loaded
                    // straight into coverView by the image loader.
                    SqueezeCtrl.imageLoader.displayImage(icon.toString(), h.coverView,
                            SqueezeCtrl.coverImageOptions);
                } else {
                    h.coverView.setImageDrawable(null);
                    lparam.topMargin = 0;
                }
            } else {
                h.coverView.setImageDrawable(null);
                lparam.topMargin = 0;
            }
            h.titleView.setLayoutParams(lparam);
            // With highlightedPosition 4, row 4 gets alpha 1.0 and row 5 gets 0.5.
            if (position == highlightedPosition) {
                holder.itemView.setAlpha(1.0f);
            } else {
                holder.itemView.setAlpha(0.5f);
            }
        } else {
            h.titleView.setText(R.string.loading);
            h.coverView.setImageDrawable(defaultCover);
        }
    }

    @Override
    public int getItemCount() {
        if (cachedCount < 0) {
            // The track count is asked for only once, until an observer callback replaces it.
            cachedCount = PlaylistManager.getTrackCount();
        }
        return cachedCount;
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // The argument is ignored; whichever wrapper is current is removed and cleared.
        if (dataObserver != null) {
            super.unregisterAdapterDataObserver(dataObserver);
        }
        dataObserver = null;
    }

    /**
     * Playlist update receiver implementation.
     */
    public BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter gets the same full rebind; notifyDataSetChanged reaches
            // PlaylistDataObserver.onChanged, which rereads the count first.
            notifyDataSetChanged();
        }
    };

    /**
     * Wrapper for the RecyclerView data observer in order to cache the playlist item count to
     * avoid unnecessary calls to the PlaylistManager.
     */
    final class PlaylistDataObserver extends RecyclerView.AdapterDataObserver {
        private RecyclerView.AdapterDataObserver observer = null;

        PlaylistDataObserver(RecyclerView.AdapterDataObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onChanged() {
            // The count is refreshed before forwarding so the RecyclerView sees the new size when
            // it next calls getItemCount.
            cachedCount = PlaylistManager.getTrackCount();
            if (observer != null) {
                observer.onChanged();
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            cachedCount = PlaylistManager.getTrackCount();
            if (observer != null) {
                observer.onItemRangeMoved(fromPosition, toPosition, itemCount);
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            cachedCount = PlaylistManager.getTrackCount();
            // The forwarded call runs under PlaylistManager's read lock, which is released in
            // finally even if the observer throws.
            PlaylistManager.acquireReadLock();
            try {
                if (observer != null) {
                    observer.onItemRangeChanged(positionStart, itemCount);
                }
            } finally {
                PlaylistManager.releaseReadLock();
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            cachedCount = PlaylistManager.getTrackCount();
            PlaylistManager.acquireReadLock();
            try {
                if (observer != null) {
                    observer.onItemRangeRemoved(positionStart, itemCount);
                }
            } finally {
                PlaylistManager.releaseReadLock();
            }
        }
    }

    /**
     * Basic ViewHolder class used for each playlist item.
     */
    static final class PlaylistViewHolder extends RecyclerView.ViewHolder
        implements ImageLoadingListener {
        ImageView coverView = null;
        TextView titleView;
        View itemRoot;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            coverView = itemView.findViewById(R.id.song_art);
            titleView = itemView.findViewById(R.id.song_title);
        }

        /**
         * Shows a loaded bitmap; a failed load falls back to defaultCover.
         */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            coverView.setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            coverView.setImageDrawable(defaultCover);
        }
    }
}
