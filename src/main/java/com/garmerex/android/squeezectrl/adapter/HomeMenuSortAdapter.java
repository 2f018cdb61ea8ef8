/*
 * Shows a header row followed by draggable home menu rows, each bound from a map whose "text" key
 * gives the title and whose "autoLoad" key marks the checked row. Position 0 is always the header,
 * so adapter positions are one ahead of the item list, and binding and ids read items.get(position
 * - 1). A drag can start only from a row's drag handle and is limited to positions 1 and up. A
 * move is reported to the OnItemMoveListener and animated, while the list itself is never
 * reordered here.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import com.garmerex.android.squeezectrl.HomeMenuSortItem;
import com.garmerex.android.squeezectrl.R;

import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter used to display the home menu items for sorting.  Position 0 holds a header,
 * the menu items follow it.
 */
public final class HomeMenuSortAdapter extends RecyclerView.Adapter
        implements DraggableItemAdapter<RecyclerView.ViewHolder> {
    private List<? extends Map<String, ?>> items;
    private OnItemMoveListener moveListener;
    /**
     * Adapter position, header included, of the most recently bound row whose map has an
     * "autoLoad" key; it stays -1 until such a row is bound.
     */
    public int autoLoadPosition = -1;

    public HomeMenuSortAdapter(List<? extends Map<String, ?>> items,
                                       OnItemMoveListener moveListener) {
        this.items = items;
        this.moveListener = moveListener;

        // Stable ids come from getItemId, which hashes each item's "id" string, so a row keeps its
        // id while it is dragged.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Type 0 is the header and type 1 a menu row, as decided by getItemViewType.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.home_menu_sort_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.home_sort_item, parent, false);
            return new SortItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        // The cast holds for both types because SortItemViewHolder extends HeaderViewHolder;
        // header holders skip all binding.
        HeaderViewHolder holder = (HeaderViewHolder) h;

        if (holder instanceof SortItemViewHolder) {
            SortItemViewHolder sortHolder = (SortItemViewHolder) holder;
            // Position 1 maps to items index 0 because of the header row.
            Map<String, ?> item = items.get(position - 1);
            String text;

            text = (String) item.get("text");
            if (text != null) {
                sortHolder.titleView.setText(text);
            } else {
                sortHolder.titleView.setText("");
            }

            // Only the presence of the key counts, so an "autoLoad" entry with any value checks
            // the row.
            if (item.containsKey("autoLoad")) {
                autoLoadPosition = position;
                sortHolder.sortItem.setChecked(true);
            } else {
                sortHolder.sortItem.setChecked(false);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Updates the items used to populate the list.
     */
    public void setItems(List<? extends Map<String, ?>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

   /*
    * Drag and drop callbacks.
    */

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        HeaderViewHolder h = (HeaderViewHolder) holder;
        boolean canStartDrag = false;

        // Only a touch on the drag handle of a menu item counts
        if (h instanceof SortItemViewHolder) {
            View v = ((SortItemViewHolder) h).dragHandle;
            // Translation is rounded to the nearest pixel: a translationX of 2.4 gives 2, so a
            // handle laid out from 10 to 58 is hit from 12 to 60, edges included.
            int tx = (int) (ViewCompat.getTranslationX(v) + 0.5f);
            int ty = (int) (ViewCompat.getTranslationY(v) + 0.5f);
            int l = v.getLeft() + tx;
            int r = v.getRight() + tx;
            int t = v.getTop() + ty;
            int b = v.getBottom() + ty;

            if (x >= l && x <= r && y >= t && y <= b) {
                canStartDrag = true;
            }
        }

        return canStartDrag;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        long id = 0;
        Map<String, ?> item;

        // The header, a null item and an item without an "id" string all get id 0; equal id
        // strings give equal ids.
        if (position > 0 && items != null) {
            item = items.get(position - 1);
            if (item != null) {
                String idString = (String) item.get("id");
                if (idString != null) {
                    id = idString.hashCode();
                }
            }
        }
        return id;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

        if (fromPosition == toPosition) {
            return;
        }

        if (moveListener != null) {
            // The listener gets adapter positions, so moving the first menu row down one slot
            // reports 1 to 2, not 0 to 1; items is not reordered here, so the order shown after
            // the next full rebind is whatever the listener leaves in the list.
            moveListener.onItemMoved(fromPosition, toPosition);
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // The range starts at 1, so the header can neither be dragged nor dropped onto;
        // getItemCount() - 1 is the last menu row.
        return new ItemDraggableRange(1, getItemCount() - 1);
    }

    /** Asked only when the drag manager's check-can-drop is on, which nothing turns on. */
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
        // Every row is rebound when a drag starts and again when it ends.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

   /*
    * ViewHolder implementations.
    */

    public interface OnItemMoveListener {
        /**
         * Called with header-inclusive adapter positions, never with from equal to to.
         */
        void onItemMoved(int from, int to);
    }

    public class HeaderViewHolder extends AbstractDraggableItemViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * RecyclerView ViewHolder class.  Instances are populated with menu item data by the onBindViewHolder
     * calls from the parent adapter.
     */
    public final class SortItemViewHolder extends HeaderViewHolder {
        final HomeMenuSortItem sortItem;
        final TextView titleView;
        final View dragHandle;

        SortItemViewHolder(View view) {
            super(view);
            this.sortItem = view.findViewById(R.id.home_sort_item);
            this.titleView = view.findViewById(R.id.home_item_title);
            this.dragHandle = view.findViewById(R.id.drag_handle);
        }
    }
}
