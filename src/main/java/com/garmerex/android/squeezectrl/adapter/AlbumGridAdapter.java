/*
 * Binds a list of album entries, each a string-keyed map, into square grid cells for a
 * RecyclerView. Each bind first sizes the cover and both captions to coverSize. It then adds
 * coverSpacing on the outer grid edges, worked out from leadingRows and spanCount. The cover comes
 * from the entry's "icon" value: a drawable resource id, any other value passed as a string to the
 * shared image loader, or the shared placeholder. The stored "jukeboxAlbumInfoType" preference
 * then decides which captions show; coverSize, leadingRows and spanCount are public and are read
 * again on every bind.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;

import java.util.ArrayList;
import java.util.HashMap;

public final class AlbumGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //==============================================================================================
    private static final int coverSpacing = (int)(SqueezeCtrl.density * 5.0F);
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * The caller's list itself is kept, not a copy; each element is cast to a HashMap on bind, and
     * null elements get an empty placeholder cell.
     */
    private final ArrayList<Object> items;
    /**
     * Shared by every instance and built only by the first constructor that finds it null, so its
     * bounds use that first adapter's coverSize.
     */
    public static BitmapDrawable placeholderCover;
    public int coverSize;
    /**
     * Chooses between the two edge-margin rules in onBindViewHolder; any value above zero picks
     * the first rule.
     */
    public int leadingRows = 0;
    /**
     * Used here only to work out which positions lie on an outer edge of the grid.
     */
    public int spanCount = 4;

    //==============================================================================================
    static final class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView primaryText;
        TextView secondaryText;
        ImageView cover;
        View container;

        //----------------------------------------------------------------------------------------
        public AlbumViewHolder(View view) {
            super(view);

            primaryText = (TextView)view.findViewById(com.garmerex.android.squeezectrl.R.id.title);
            secondaryText = (TextView)view.findViewById(com.garmerex.android.squeezectrl.R.id.album_artist);
            cover = (ImageView)view.findViewById(com.garmerex.android.squeezectrl.R.id.cover_art);
            container = view;
        }
    }

    //==============================================================================================
    public AlbumGridAdapter(Context context, int coverSize, ArrayList<Object> searchItems) {
        this.context = context;
        this.items = searchItems;
        // Kept so the caption mode is read fresh on every bind.
        this.prefs = PreferenceHelper.getPreferences(context);

        this.coverSize = coverSize;
        if (placeholderCover == null) {
            Bitmap imagePlaceholder = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.no_cover_medium);
            placeholderCover = new BitmapDrawable(context.getResources(), imagePlaceholder);
            // Sized to the first coverSize seen, for example 0,0 to 200,200 when the first adapter
            // is built with 200.
            placeholderCover.setBounds(new Rect(0, 0, this.coverSize, this.coverSize));
        }
    }

    //==============================================================================================
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view to the parent itself.
        final View view = inflater.inflate(R.layout.album_grid_item, parent, false);

        return new AlbumViewHolder(view);
    }

    //==============================================================================================
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AlbumViewHolder.
        AlbumViewHolder viewHolder = (AlbumViewHolder)holder;

        // Set the width of the text views to the cover size
        ((ViewGroup.MarginLayoutParams)viewHolder.primaryText.getLayoutParams()).width = coverSize;
        ((ViewGroup.MarginLayoutParams)viewHolder.secondaryText.getLayoutParams()).width = coverSize;
        // Expand/contract the width and height of the cover image
        ViewGroup.MarginLayoutParams lp =
            (ViewGroup.MarginLayoutParams)viewHolder.cover.getLayoutParams();
        lp.width = coverSize;
        lp.height = coverSize;
        // Insert spacing on the outer edges of the grid
        lp = (ViewGroup.MarginLayoutParams)viewHolder.container.getLayoutParams();
        // Example with spanCount 4: here positions 0 to 3 get a top gap and positions 0, 4, 8 get
        // a left gap.
        if (leadingRows > 0) {
            lp.topMargin = (position < spanCount) ? coverSpacing : 0;
            lp.leftMargin = (position % spanCount == 0) ? coverSpacing : 0;
        } else {
            // The roles swap: positions 0, 4, 8 get the top gap and positions 0 to 3 get the left
            // gap.
            lp.topMargin = (position % spanCount == 0) ? coverSpacing : 0;
            lp.leftMargin = (position < spanCount) ? coverSpacing : 0;
        }

        // Unchecked cast; the entry is read by the keys "icon", "album" and "artist".
        HashMap<String, ?> item = (HashMap<String, ?>)items.get(position);
        // Records whether the cover is the placeholder, so the default caption mode can still show
        // the album title.
        boolean placeholderShowing = false;

        if (item != null) {
            // First determine what the image for this album should be
            Object icon = item.get("icon");

            if (icon != null) {
                Drawable coverArt = null;

                if (icon instanceof Number) {
                    int resId = ((Number)icon).intValue();

                    // All three placeholder resource ids map to the one shared placeholder
                    // drawable instead of decoding a new bitmap.
                    if (resId == R.drawable.no_cover_medium || resId == R.drawable.no_cover_small || resId == R.drawable.no_cover) {
                        coverArt = placeholderCover;
                        placeholderShowing = true;
                    } else {
                        // The single-argument getDrawable is used below this API level, the
                        // theme-taking form with a null theme otherwise.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            coverArt = context.getResources().getDrawable(resId);
                        } else {
                            coverArt = context.getResources().getDrawable(resId, null);
                        }
                        if (coverArt != null) {
                            // Bounds make the drawable match the square cover, whatever its own
                            // intrinsic size.
                            coverArt.setBounds(new Rect(0, 0, coverSize, coverSize));
                        }
                    }
                    viewHolder.cover.setImageDrawable(coverArt);
                } else {
                    // Any non-number icon is turned into a string and handed to the shared image
                    // loader, which fills the cover view itself.
                    SqueezeCtrl.imageLoader.displayImage(String.valueOf(icon), viewHolder.cover, SqueezeCtrl.imageOptions);
                }
            } else {
                viewHolder.cover.setImageDrawable(placeholderCover);
                placeholderShowing = true;
            }

            // 0 shows captions only for placeholders, 1 the album, 2 the artist, 3 album above
            // artist; other values leave the caption views as the recycled cell had them.
            int showText = prefs.getInt("jukeboxAlbumInfoType", 0);

            if (showText != 0) {
                if (showText == 1) {
                    viewHolder.primaryText.setVisibility(View.VISIBLE);
                    viewHolder.secondaryText.setVisibility(View.GONE);
                    viewHolder.primaryText.setText(item.get("album").toString());
                } else if (showText == 2) {
                    viewHolder.primaryText.setVisibility(View.VISIBLE);
                    viewHolder.secondaryText.setVisibility(View.GONE);
                    viewHolder.primaryText.setText(item.get("artist").toString());
                } else if (showText == 3) {
                    viewHolder.primaryText.setVisibility(View.VISIBLE);
                    viewHolder.secondaryText.setVisibility(View.VISIBLE);
                    viewHolder.primaryText.setText(item.get("album").toString());
                    viewHolder.secondaryText.setText(item.get("artist").toString());
                }
            } else {
                viewHolder.secondaryText.setVisibility(View.GONE);

                // Always show the album title when the placeholder image is in use.
                if (placeholderShowing) {
                    viewHolder.primaryText.setVisibility(View.VISIBLE);
                    viewHolder.primaryText.setText(item.get("album").toString());
                } else {
                    viewHolder.primaryText.setVisibility(View.GONE);
                    // Text is cleared as well as hidden so a recycled cell carries no old title.
                    viewHolder.primaryText.setText("");
                }
            }
        } else {
            // A null entry clears both captions and loads the placeholder resource directly rather
            // than the shared sized drawable.
            viewHolder.primaryText.setText("");
            viewHolder.secondaryText.setText("");
            viewHolder.primaryText.setVisibility(View.GONE);
            viewHolder.secondaryText.setVisibility(View.GONE);
            viewHolder.cover.setImageResource(R.drawable.no_cover_medium);
        }
    }

    //==============================================================================================
    @Override
    public int getItemCount() {
        return items.size();
    }
}
