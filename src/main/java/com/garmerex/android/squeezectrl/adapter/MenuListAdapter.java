/*
 * Binds a list of item maps to rows that show a title, an optional icon and, when an item carries
 * "choiceStrings", a spinner of choices. Each row is an item_holder container into which either
 * the plain item layout or the spinner layout is inflated, as chosen by getItemViewType. Row taps
 * and spinner selections go to one MenuItemListener: plain rows pass their row view, spinner rows
 * pass the spinner and the chosen index. Icons are either drawable resource ids, applied at once,
 * or image URLs loaded asynchronously with the view holder as the load listener. Access to the
 * item list is synchronized on the adapter.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;
import com.garmerex.android.squeezectrl.SqueezeUtils;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter used to display menu items, optionally with an icon or a choice spinner.
 */
public final class MenuListAdapter extends RecyclerView.Adapter {
    private List<Map<String, Object>> items = null;
    Context context;
    private LayoutInflater inflater;
    /**
     * Top and bottom padding for titles of rows with an icon; rows without one get zero.
     * horizontalPadding is the right padding for icon rows and both sides otherwise.
     */
    public int verticalPadding;
    public int horizontalPadding;
    final MenuItemListener listener;
    /**
     * One listener shared by every plain row; the row view found from the tapped view is handed to
     * onItemClicked.
     */
    final View.OnClickListener clickListener;
    /**
     * Shared by every spinner; the spinner itself, whose tag is the item map set in
     * onBindViewHolder, and the zero-based choice index go to onSpinnerSelected.
     */
    private final AdapterView.OnItemSelectedListener spinnerListener;

    public MenuListAdapter(Context context, MenuItemListener listener) {
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);

        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClicked(SqueezeUtils.findRecyclerItemView(v));
                }
            }
        };

        spinnerListener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    SqueezeUtils.findRecyclerItemView(parent);
                    listener.onSpinnerSelected((Spinner) parent, position);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    SqueezeUtils.findRecyclerItemView(parent);
                }
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns null for negative positions or when no list is set, and such positions
        // fall back to the plain type 0.
        Map<String, Object> item = (Map<String, Object>) getItem(position);

        if (item != null && item.containsKey("choiceStrings")) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup vh = (ViewGroup) inflater.inflate(R.layout.item_holder, parent, false);

        switch (viewType) {
            case 1:
                // Each layout is attached inside the holder container, so the TextView with id
                // text and, for type 1, the spinner are found within it.
                inflater.inflate(R.layout.item_spinner, vh, true);
                break;
            case 0:
                inflater.inflate(R.layout.item, vh, true);
                break;
        }
        return new MenuItemViewHolder(vh, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        MenuItemViewHolder holder = (MenuItemViewHolder) h;
        Map<String, Object> item = (Map<String, Object>) getItem(position);
        Drawable imageSrc;
        Object icon;

        holder.titleView.setText((String) item.get("text"));
        if (holder.getItemViewType() == 1)
        {
            // A new ArrayAdapter is built on every bind because a recycled spinner holder may have
            // shown another item's choices; "choiceStrings" must hold an Object array.
            ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, R.layout.spinner_item, (Object[]) item.get("choiceStrings"));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.spinner.setAdapter(adapter);
            holder.spinner.setOnItemSelectedListener(spinnerListener);
            holder.spinner.setTag(item);
            if (item.containsKey("selectedIndex"))
            {
                // The stored index is one-based, so a selectedIndex of 3 selects the third choice,
                // at spinner index 2.
                holder.spinner.setSelection(SqueezeUtils.asInt(item.get("selectedIndex"), -1) - 1);
            }
        }

        icon = item.get("icon");
        // Only the image of the icon bound last is taken by the holder.
        holder.iconUrl = (icon instanceof Number) ? null : (String) icon;
        if (icon != null) {
            Resources r = context.getResources();
            holder.titleView.setPadding(r
                            .getDimensionPixelSize(R.dimen.item_icon_left_padding),
                    verticalPadding, horizontalPadding, verticalPadding);

            // A number is a drawable resource id, sized to a SqueezeCtrl.iconSize square and drawn
            // left of the title; because iconUrl was set to null above, any URL load still running
            // for this holder is ignored when it finishes.
            if (icon instanceof Number) {
                // The one-argument getDrawable is used only below API 21, where the theme-aware
                // form does not exist.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    imageSrc = context.getResources().getDrawable(((Number) icon).intValue());
                } else {
                    imageSrc = context.getResources().getDrawable(((Number) icon).intValue(), null);
                }
                if (imageSrc != null) {
                    int size = SqueezeCtrl.iconSize;
                    imageSrc.setBounds(new Rect(0, 0, size, size));
                }
                holder.titleView
                        .setCompoundDrawables(imageSrc, null, null, null);
                holder.titleView.setCompoundDrawablePadding(r
                        .getDimensionPixelSize(R.dimen.item_icon_text_spacing));
            } else {
                // The holder is the listener, so the bitmap arrives in its onLoadingComplete;
                // until then the title keeps whatever compound drawable it already had.
                SqueezeCtrl.imageLoader.loadImage((String) icon,
                        SqueezeCtrl.iconImageSize, SqueezeCtrl.iconImageOptions, holder);
            }
        } else {
            // Padding and icon are reset for rows without an icon because holders are recycled.
            holder.titleView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            holder.titleView.setCompoundDrawables(null, null, null, null);
            holder.titleView.setCompoundDrawablePadding(0);
        }
    }

    public synchronized void setItem(int position, Map<String, Object> item) {
        if (items != null) {
            // Replaces one item and redraws only that row; nothing happens when no list has been
            // set.
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    public synchronized void setItems(List<Map<String, Object>> items) {
        // Observers are not notified here, so the caller must trigger a notify before the new list
        // is shown.
        this.items = items;
    }

    @Override
    public synchronized int getItemCount() {
        int count = 0;

        if (items != null) {
            count = items.size();
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever items shift.
        return (long) position;
    }

    public synchronized Object getItem(int position) {
        if (position < 0) {
            return null;
        }
        if (items != null) {
            return items.get(position);
        }
        return null;
    }

    /**
     * ViewHolder captures image load results and adjusts the item's compound drawable accordingly.
     */
    public final class MenuItemViewHolder extends RecyclerView.ViewHolder
            implements ImageLoadingListener {
        public final TextView titleView;
        public final Spinner spinner;
        /**
         * Taken from the adapter's context when the holder is made, for building icon drawables.
         */
        final Resources resources = context.getResources();
        String iconUrl;

        public MenuItemViewHolder(View view, int viewType) {
            super(view);

            this.titleView = (TextView) view.findViewById(R.id.text);
            this.titleView.setSingleLine(true);

            if (viewType == 1) {
                this.spinner = (Spinner) view.findViewById(R.id.spinner);
                // Tapping anywhere on a spinner row opens the spinner's choice list instead of
                // reporting to onItemClicked.
                view.setClickable(true);
                view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                spinner.performClick();
                            }
                        });
            } else {
                this.spinner = null;
                view.setOnClickListener(clickListener);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // An image that comes after the holder was bound to another row is not shown.
            if (!imageUri.equals(iconUrl)) {
                return;
            }
            Drawable d = new BitmapDrawable(resources, loadedImage);
            int size = SqueezeCtrl.iconSize;
            d.setBounds(0, 0, size, size);
            titleView.setCompoundDrawables(d, null, null, null);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A failed icon load is only logged; the title keeps its current drawable.
            Log.d("RecyclerMenuListAdapter", "Failed to load image: " + imageUri, failReason.getCause());
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    }

    /**
     * Listener interface implemented by the user of the adapter for when a menu item is clicked
     * or a spinner choice is selected.
     */
    public interface MenuItemListener {
        void onItemClicked(View view);
        /**
         * position is the spinner's zero-based choice index.
         */
        void onSpinnerSelected(Spinner spinner, int position);
    }
}
