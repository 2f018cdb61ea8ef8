/*
 * Shows a swipeable pager of images with a caption overlay, built from a title and a list of
 * string maps passed as arguments. onCreate reads the arguments and the local broadcast manager,
 * onCreateView binds the views and restores caption visibility, and onActivityCreated attaches an
 * ImagePagerAdapter. Taps that the adapter reports as a local broadcast flip captionVisible, fade
 * the caption and ask the host to toggle its controls. onStart announces the title and turns off
 * the header menu, and onPause makes the controls visible again; the tap receiver is registered
 * only between onResume and onPause.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.garmerex.android.squeezectrl.adapter.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class ImageViewerFragment extends androidx.fragment.app.Fragment implements ViewPager.OnPageChangeListener {

    String title;
    ArrayList<HashMap<String, String>> imageList;

    private ViewPager viewPager;
    private TextView captionBox;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Holds whether the user wants captions shown. It is saved across recreation under
     * "captionVisible" and is applied by both setCaptionAlpha and onPageSelected.
     */
    private boolean captionVisible = true;

    private BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.garmerex.android.squeezectrl.adapter.ImagePagerAdapter.ON_CLICK")) {
                ImageViewerFragment. this.captionVisible = !ImageViewerFragment. this.captionVisible;
                // This toggle broadcast carries no "visible" extra, unlike the one sent in
                // onPause.
                ImageViewerFragment. this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TOGGLE_CONTROLS"));
                ImageViewerFragment. this.setCaptionAlpha(ImageViewerFragment.this.captionVisible, false);
            }
        }
    };

    /**
     * The values go into the arguments Bundle rather than into fields so that they survive the
     * fragment being recreated; onCreate reads them back.
     */
    public static ImageViewerFragment newInstance(String title, ArrayList<HashMap<String, String>> images) {
        ImageViewerFragment fragment = new ImageViewerFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable("imageList", images);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Showing only takes effect when the caption has text, so an empty caption stays hidden, while
     * hiding always applies. With skipAnim the alpha is set at once instead of animated.
     */
    private void setCaptionAlpha(boolean captionVisible, boolean skipAnim) {
        if (captionVisible) {
            CharSequence caption = this.captionBox.getText();
            if (caption != null && caption.length() > 0) {
                if (skipAnim) {
                    this.captionBox.setAlpha(1);
                } else {
                    this.captionBox.animate().alpha(1);
                }
            }
        } else {
            if (skipAnim) {
                this.captionBox.setAlpha(0);
            } else {
                this.captionBox.animate().alpha(0);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imageviewer, container, false);
        this.captionBox = (TextView) view.findViewById(R.id.caption_box);
        this.viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        this.viewPager.setOnPageChangeListener(this);
        // Only a recreated fragment has a saved flag; a new one keeps the default of true.
        if (savedInstanceState != null) {
            this.captionVisible = savedInstanceState.getBoolean("captionVisible", true);
        }
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        title = bundle.getString("title");
        imageList = (ArrayList)bundle.getSerializable("imageList");
        // The manager is obtained here because onStart, onResume, onPause and the tap receiver all
        // use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public final void onPageSelected(int position) {
        // This is also called from onStart for the current page. A null or empty caption always
        // hides the box. A non-empty caption is shown only if captionVisible is set; otherwise its
        // alpha is left as it was, for example 0 after a tap hid it.
        ImagePagerAdapter adapter = (ImagePagerAdapter) this.viewPager.getAdapter();
        String caption = adapter.getCaption(position);
        if (caption== null)
            caption = "";
        if (caption.isEmpty())
            this.captionBox.setAlpha(0);
        else if (this.captionVisible)
            this.captionBox.setAlpha(1);
        this.captionBox.setText(caption);
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {}

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on imageList having been read in onCreate().
        ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), imageList);
        // The adapter is set before onStart, whose onPageSelected call casts and reads it.
        this.viewPager.setAdapter(adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // No animation is used here, so a restored hidden state shows at once when the view comes
        // back.
        this.setCaptionAlpha(this.captionVisible, true);
        this.broadcastManager.registerReceiver(this.toggleReceiver, new IntentFilter("com.garmerex.android.squeezectrl.adapter.ImagePagerAdapter.ON_CLICK"));
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("captionVisible", this.captionVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        // The receiver is removed so taps are ignored while paused. The broadcast then forces the
        // host's controls back to visible in case a tap had hidden them.
        this.broadcastManager.unregisterReceiver(this.toggleReceiver);
        this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TOGGLE_CONTROLS").putExtra("visible", true));
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // These are sent on every start so the host shows this viewer's title without a header
        // menu. The onPageSelected call then syncs the caption with the page the pager is on.
        this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.TITLE_CHANGE").putExtra("title", title));
        this.broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.ENABLE_HEADER_MENU").putExtra("hasHeaderMenu", false));
        this.onPageSelected(this.viewPager.getCurrentItem());
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
