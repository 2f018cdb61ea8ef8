/*
 * Shows each player map's "name" as a one-line text row for a list or spinner, and item ids are
 * just positions. When measure is true, the constructor inflates every row once, detached, and
 * keeps the widest measured width in popupWidth, so a popup can be sized before it is shown. The
 * list is held, not copied, so changes to it appear on the next getView.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Player names for the player selectors. The items are the player maps ("id", "name" and,
 * for a player on another server, "server"). With measure set, popupWidth is the widest row, for
 * a popup window.
 */
public final class PlayerAdapter extends BaseAdapter {
    public int popupWidth;
    private final Context context;
    private final List<Map<String, String>> players;

    public PlayerAdapter(Context context, List<Map<String, String>> players, boolean measure) {
        this.context = context;
        this.players = players;
        // With measure false, popupWidth stays 0. Rows are measured with UNSPECIFIED so each
        // reports its natural width; for example, rows of 180 and 240 px give a popupWidth of 240.
        if (measure) {
            // The throwaway FrameLayout only supplies layout params for inflation; the rows are
            // never attached to it.
            FrameLayout parent = new FrameLayout(context);
            for (int i = 0; i < players.size(); i++) {
                View row = getView(i, null, parent);
                row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                popupWidth = Math.max(popupWidth, row.getMeasuredWidth());
            }
        }
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as a TextView, which matches simple_list_item_1, whose root is
        // a TextView.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(players.get(position).get("name"));
        return row;
    }
}
