/*
 * Renders the preference activity's header list, inflating preference_header_item rows and reusing
 * them through a view holder stored in each row's tag. Each row shows the header's icon, title and
 * optional summary. Titles and summaries are drawn in the tertiary text colour when
 * isHeaderEnabled reports that the header's preferences are locked. Lock flags are read from the
 * default shared preferences on every bind and keyed by list position, so the header order passed
 * in has to line up with the positions in isHeaderEnabled. Below Lollipop, rows can also be
 * indented with extra left padding.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeCtrl;

import java.util.List;

public final class PreferenceHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {
    //==============================================================================================
    private final LayoutInflater inflater;
    private final int layoutRes;
    /**
     * Fixed to true; in that mode a header without an icon hides the icon view entirely instead of
     * keeping its space.
     */
    private final boolean iconsVisible;
    /**
     * Applied only when a row is first inflated, and only below Lollipop.
     */
    private final boolean indentHeaders;
    private final SharedPreferences prefs;

    //==============================================================================================
    public PreferenceHeaderAdapter(Context context, List<PreferenceActivity.Header> objects, boolean indentHeaders) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // ArrayAdapter default row.
        super(context, 0, objects);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = R.layout.preference_header_item;
        iconsVisible = true;
        this.indentHeaders = indentHeaders;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //==============================================================================================
    // A header is shown as enabled unless its preferences have been locked
    public final boolean isHeaderEnabled(int position) {
        // Each listed position maps to one lock key; position 4 and any position outside 0 to 9
        // have no key and always report enabled. For example, lockServerPrefs set to true makes
        // position 3 return false, which getView shows in the greyed colour.
        switch (position) {
        case 0:
            return (!prefs.getBoolean("lockGeneralPrefs", false)) ? true : false;
        case 1:
            return (!prefs.getBoolean("lockDisplayPrefs", false)) ? true : false;
        case 2:
            return (!prefs.getBoolean("lockControlPrefs", false)) ? true : false;
        case 3:
            return (!prefs.getBoolean("lockServerPrefs", false)) ? true : false;
        case 5:
            return (!prefs.getBoolean("lockDownloadPrefs", false)) ? true : false;
        case 6:
            return (!prefs.getBoolean("lockWidgetPrefs", false)) ? true : false;
        case 7:
            return (!prefs.getBoolean("lockDockChargePrefs", false)) ? true : false;
        case 8:
            return (!prefs.getBoolean("lockChromecastPrefs", false)) ? true : false;
        case 9:
            return (!prefs.getBoolean("lockAndroidWearPrefs", false)) ? true : false;
        default:
            return true;
        }
    }

    //==============================================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View view;

        // A new row is inflated only when no recycled view is offered; recycled rows reuse the
        // holder stored in their tag.
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && indentHeaders) {
                // At density 1.5 this is 36 pixels of left padding; the other three paddings keep
                // the layout's values.
                int padding = (int)(SqueezeCtrl.density * 24.0F);
                view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(),
                    view.getPaddingBottom());
            }
            holder = new HeaderViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.preference_header_list_item_icon);
            holder.title = (TextView)view.findViewById(R.id.preference_header_list_item_title);
            holder.summary = (TextView)view.findViewById(R.id.preference_header_list_item_summary);
            // Storing the holder on the view lets later binds skip the findViewById lookups.
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderViewHolder)view.getTag();
        }
        // All view fields must be updated every time, because the view may be recycled
        final PreferenceActivity.Header header = getItem(position);
        if (iconsVisible) {
            if (header.iconRes == 0) {
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(header.iconRes);
            }
        } else {
            if (header.iconRes == 0) {
                // A transparent image keeps the icon slot's space so titles stay aligned across
                // rows.
                holder.icon.setImageResource(android.R.color.transparent);
            } else {
                holder.icon.setImageResource(header.iconRes);
            }
        }

        final Resources res = getContext().getResources();
        // Computed per bind, so a lock change shows the next time the row is bound.
        final boolean enabled = isHeaderEnabled(position);

        holder.title.setText(header.getTitle(res));
        // API 23 added getColor with a theme argument; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            holder.title.setTextColor(enabled ? res.getColor(android.R.color.primary_text_dark) : res.getColor(android.R.color.tertiary_text_dark));
        } else {
            holder.title.setTextColor(enabled ? res.getColor(android.R.color.primary_text_dark, null) : res.getColor(android.R.color.tertiary_text_dark, null));
        }
        CharSequence summary = header.getSummary(res);
        // isEmpty treats both null and an empty summary as absent, hiding the summary view so the
        // title takes its space.
        if (!TextUtils.isEmpty(summary)) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(summary);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                holder.summary.setTextColor(enabled ? res.getColor(android.R.color.secondary_text_dark) : res.getColor(android.R.color.tertiary_text_dark));
            } else {
                holder.summary.setTextColor(enabled ? res.getColor(android.R.color.secondary_text_dark, null) : res.getColor(android.R.color.tertiary_text_dark, null));
            }
        } else {
            holder.summary.setVisibility(View.GONE);
        }
        return view;
    }

    //==============================================================================================
    static final class HeaderViewHolder {
        /**
         * Filled once at inflation and reused for every later bind of the same row.
         */
        ImageView icon;
        TextView title;
        TextView summary;
    }
}
