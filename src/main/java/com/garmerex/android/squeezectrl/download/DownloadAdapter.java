/*
 * Shows download rows from a cursor as cards in a RecyclerView. bindView reads each row's title,
 * progress, _id, ticket and status columns, and styles each card by its status. The start/stop
 * button keeps the row id, ticket, list index and button type as view tags, so the one shared
 * click listener can tell which download to act on. Toolbar menu clicks are sent to menuListener
 * along with the row id of the card. onClickListener must be set before any view holder is
 * created.
 */
package com.garmerex.android.squeezectrl.download;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.adapter.CursorAdapter;

/**
 * A {@link androidx.recyclerview.widget.RecyclerView.Adapter} to display download items for the
 * download manager.
 */
public final class DownloadAdapter extends CursorAdapter {
    /**
     * Read only when a menu item is clicked, so it can be set at any time. While it is null, menu
     * clicks do nothing.
     */
    DownloadMenuListener menuListener;
    /**
     * Copied into each button when its view holder is built. Holders built before this is assigned
     * keep the old value, which may be null.
     */
    View.OnClickListener onClickListener;       // on start/stop button click

    public DownloadAdapter(final Context ctx) {
        super(ctx);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same download_item layout, so there is only one view type.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
        DownloadViewHolder vh = new DownloadViewHolder(row);
        return vh;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder rvh, Context ctx, Cursor cursor) {

        int position = cursor.getPosition();

        DownloadViewHolder vh = (DownloadViewHolder) rvh;
        vh.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
        // The progress column holds a fraction that is scaled by 100 and rounded. For example,
        // 0.473 becomes 47.
        vh.progressBar.setProgress(Math.round(cursor.getFloat(cursor.getColumnIndex("progress")) * 100));
        // These tags are rewritten on every bind. A recycled holder therefore always carries the
        // ids of the row it shows now.
        vh.startStopButton.setTag(R.id.download_rowid, cursor.getLong(cursor.getColumnIndex("_id")));
        vh.startStopButton.setTag(R.id.download_ticket, cursor.getLong(cursor.getColumnIndex("ticket")));
        vh.startStopButton.setTag(R.id.download_index, position);

        // set footer margin
        ViewGroup.MarginLayoutParams lp =  (ViewGroup.MarginLayoutParams) vh.card.getLayoutParams();
        // Only the last row gets a bottom margin. With 5 items and a density of 2, position 4 gets
        // 20 px and positions 0 to 3 get 0.
        lp.bottomMargin = position < (getItemCount() - 1) ? 0 : (int) (10 * SqueezeCtrl.density);

        // set state & visibility on elements
        int status = cursor.getInt(cursor.getColumnIndex("status"));
        // Status -1 shows a start button and 8 hides the controls. Any other value is treated as
        // running, with a stop button and a visible progress bar.
        switch (status) {
            case -1:            // stopped, offer to start
                vh.startStopButton.setText(R.string.download_start);
                vh.startStopButton.setTextColor(ctx.getResources().getColor(R.color.green_text));
                vh.startStopButton.setTag(R.id.download_button_type, R.id.download_start);
                vh.startStopButton.setVisibility(View.VISIBLE);
                vh.progressBar.setVisibility(View.GONE);
                vh.card.setCardBackgroundColor(ctx.getResources().getColor(R.color.material_primary));
                vh.card.setCardElevation(2 * SqueezeCtrl.density);
                // child margin
                lp.topMargin = (int) (10 * SqueezeCtrl.density);
                break;
            case 8:             // completed
                vh.startStopButton.setVisibility(View.GONE);
                vh.progressBar.setVisibility(View.GONE);
                vh.card.setCardBackgroundColor(ctx.getResources().getColor(R.color.material_deep_teal_500));
                // Completed cards are flat and have no top margin, so they sit tight against the
                // card above them.
                vh.card.setCardElevation(0);
                // no child margin
                lp.topMargin = 0;
                break;
            default:
                // set running state
                vh.startStopButton.setText(R.string.download_stop);
                vh.startStopButton.setTextColor(ctx.getResources().getColor(R.color.red));
                vh.startStopButton.setTag(R.id.download_button_type, R.id.download_stop);
                vh.startStopButton.setVisibility(View.VISIBLE);
                vh.progressBar.setVisibility(View.VISIBLE);
                vh.card.setCardBackgroundColor(ctx.getResources().getColor(R.color.material_primary));
                vh.card.setCardElevation(2 * SqueezeCtrl.density);
                // child margin
                lp.topMargin = (int) (10 * SqueezeCtrl.density);
        }
    }


    /**
     * Callback interface
     */
    public interface DownloadMenuListener {
        void onMenuAction(MenuItem item, long downloadRowId);
    }


    /**
     * ViewHolder for download list items
     */
    public final class DownloadViewHolder extends RecyclerView.ViewHolder implements Toolbar.OnMenuItemClickListener {

        CardView card;
        TextView titleView;
        ProgressBar progressBar;
        /**
         * Starts as null, and onMenuItemClick checks for that before it reads the button's tag.
         */
        Button startStopButton = null;

        public DownloadViewHolder(View row) {
            super(row);

            card = (CardView) row;
            Toolbar toolbar = (Toolbar) card.findViewById(R.id.toolbar);
            toolbar.inflateMenu(R.menu.download_item_menu);
            toolbar.setOnMenuItemClickListener(this);
            titleView = (TextView) card.findViewById(R.id.title);
            progressBar = (ProgressBar) card.findViewById(R.id.download_progress);
            startStopButton = (Button) card.findViewById(R.id.start_stop);
            startStopButton.setFocusable(true);
            // Uses the adapter's listener as it is at construction time.
            startStopButton.setOnClickListener(onClickListener);
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if (startStopButton != null && menuListener != null) {
                // This is the row id that bindView stored for this holder's current row.
                long id = (Long) startStopButton.getTag(R.id.download_rowid);
                menuListener.onMenuAction(menuItem, id);
            }
            // Returning false reports the click as not handled.
            return false;
        }
    }
}
