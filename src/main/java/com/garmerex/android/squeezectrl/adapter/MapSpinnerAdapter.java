/*
 * Shows map items in a spinner, taking each row's label from the map's "text" entry. The first row
 * is disabled and drawn in the disabled text colour, and every other row is drawn in white. Adding
 * and clearing turn off the adapter's automatic change notification, so the caller decides when
 * the spinner refreshes.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmerex.android.squeezectrl.R;

import java.util.HashMap;
import java.util.Map;

public final class MapSpinnerAdapter extends ArrayAdapter {
    private LayoutInflater inflater;

    public MapSpinnerAdapter(Context ctx) {
        super(ctx, R.layout.spinner_item);
		this.inflater = LayoutInflater.from(ctx);
		super.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
	
	/**
	 * Returning false makes the list ask isEnabled for each position instead of treating every row
	 * as selectable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 0 is disabled, so the first row cannot be picked.
		return position != 0;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent, R.layout.spinner_item);
	}

	/**
	 * Shared by the closed and drop-down views, so the label and colour rules stay the same. The
	 * view is cast straight to TextView, so both layouts must inflate a bare TextView as their
	 * root.
	 */
	private View buildView(int i, View convertView, ViewGroup parent, int layoutRes) {
		if(convertView == null) {
			convertView = inflater.inflate(layoutRes, parent, false);
		}

		synchronized (this) {
			// Skips the text for positions past the current count but still sets the colour.
			if(i < getCount()) {
				Map<String, Object> item = (Map<String, Object>)getItem(i);
				TextView label = (TextView)convertView;
				label.setText((String)item.get("text"));
			}
		}

		if (i == 0) {
			TextView label = (TextView) convertView;
			label.setTextColor(getContext().getResources().getColor(R.color.disabled_text));
		} else {
			TextView label = (TextView) convertView;
			label.setTextColor(getContext().getResources().getColor(android.R.color.white));
		}

		return convertView;
	}

	/**
	 * The list does not refresh after this add until the caller calls notifyDataSetChanged.
	 */
	public void addItem(HashMap<String, Object> device) {
       super.setNotifyOnChange(false);
	   super.add(device);
    }

    @Override
    public void add(Object object) {
        // Every add goes through addItem, so a non-HashMap argument fails this cast.
        addItem((HashMap<String, Object>)object);
    }

    @Override
    public void clear() {
        super.setNotifyOnChange(false);
        super.clear();
    }
}
