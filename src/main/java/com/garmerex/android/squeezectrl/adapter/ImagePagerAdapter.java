/*
 * Feeds a ViewPager with one ImageView per entry of a list of string maps, loading each map's
 * "image" URL through the app's shared image loader. getCaption lets the host read the matching
 * "caption" for the page on screen. Views are built on demand in instantiateItem and removed in
 * destroyItem, and the view itself serves as the page key, which is why isViewFromObject compares
 * by identity. Every tap on every page sends the same local ON_CLICK broadcast with no position,
 * so a listener learns only that the viewer was tapped.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.garmerex.android.squeezectrl.SqueezeCtrl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of the image viewer, one image each ("image" URL, with its "caption"). A tap on an image
 * is broadcast as ON_CLICK.
 */
public final class ImagePagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> images;

    public ImagePagerAdapter(Context context, ArrayList<HashMap<String, String>> images) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 and getCaption returns null
        // instead of failing.
        this.images = images != null ? images : new ArrayList<HashMap<String, String>>();
    }

    public String getCaption(int position) {
        // An out-of-range position, including -1, gives null instead of an exception; a map
        // without "caption" also gives null.
        return position >= 0 && position < images.size() ? images.get(position).get("caption") : null;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent("com.garmerex.android.squeezectrl.adapter.ImagePagerAdapter.ON_CLICK"));
            }
        });
        // The view joins the container before the image load starts, so the loader writes into a
        // view that is already in the pager.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SqueezeCtrl.imageLoader.displayImage(images.get(position).get("image"), view, SqueezeCtrl.imageOptions);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity holds because instantiateItem returns the view itself as the page key.
        return view == object;
    }
}
