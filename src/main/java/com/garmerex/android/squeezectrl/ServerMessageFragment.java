/*
 * Shows server messages one at a time in an auto-hiding panel. While the fragment is resumed,
 * receiver queues the extras of each SERVER_MESSAGE broadcast and calls show. isLocked then takes
 * the next bundle and fills the texts and cover art, and onHidden shows the next bundle if more
 * are waiting. Pausing or an ignored broadcast empties the queue, and the paused flag stops late
 * image loads from touching the view.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ServerMessageFragment extends AutoHideFragment {

    private ViewGroup rootView;
    private TextView topText;
    private ImageView coverArt;
    private TextView bottomText;
    private IntentFilter filter;
    /**
     * A concurrent queue, so broadcasts can add bundles while isLocked polls. Each bundle is
     * consumed once.
     */
    private ConcurrentLinkedQueue<Bundle> messageQueue = new ConcurrentLinkedQueue<>();
    /**
     * True between onPause and onResume. The image callbacks check it because loads finish
     * asynchronously.
     */
    private boolean paused = false;

    /**
     * Receives the results of loadImage for String covers. A failed load falls back to the small
     * placeholder.
     */
    private ImageLoadingListener coverListener = new ImageLoadingListener() {

        @Override
        public final void onLoadingComplete(String url, View view, Bitmap bitmap) {

            if (!paused && coverArt != null) {
                coverArt.setImageBitmap(bitmap);
            }
        }

        @Override
        public final void onLoadingFailed(String url, View view, FailReason fail) {

            if (!paused && coverArt != null) {
                coverArt.setImageResource(R.drawable.no_cover_small);
            }
        }

        @Override
        public final void onLoadingCancelled(String imageUri, View view) {}

        @Override
        public final void onLoadingStarted(String imageUri, View view) {}

    };

    /**
     * Drops intents without extras. Each accepted bundle becomes one display.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();

            if (data != null) {

                messageQueue.add(data);
                show();
            }
        }
    };

    @Override
    protected final int getAnimatorRes() {
        return R.animator.slide; 
    }

    /**
     * Clears queued messages before asking the base class, so no stale message is left whichever
     * way it decides.
     */
    @Override
    protected final boolean shouldIgnoreBroadcast() {

        messageQueue.clear();

        return super.shouldIgnoreBroadcast();
    }

    /**
     * Consumes one message per call. Returns true when the queue is empty or the message has
     * neither a first line nor a cover; otherwise the base class decides. All three views are
     * hidden first, so nothing from the previous message stays visible.
     */
    @Override
    protected final boolean isLocked() {

        boolean show = false;

        Bundle message = messageQueue.poll();

        if (message == null) {

            return true;
        }

        topText.setVisibility(View.GONE);
        coverArt.setVisibility(View.GONE);
        bottomText.setVisibility(View.GONE);

        String[] messages = message.getStringArray("messages");

        if (messages != null) {

            // Index 0 fills the top text, index 1 replaces the bottom text, and later entries are
            // appended on new lines. For example, [A, B, C] gives top A and bottom B then C.
            for (int i = 0; i < messages.length; i++) {

                if (i == 0) {

                    show = true;

                    topText.setVisibility(View.VISIBLE);
                    topText.setText(messages[0]);

                } else if (i == 1) {

                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(messages[1]);

                } else {
                    bottomText.append("\n");
                    bottomText.append(messages[i]);
                }
            }
        }

        // A Number is used as a drawable resource id and set at once. Anything else is cast to
        // String and loaded asynchronously, with coverListener receiving the result.
        Object cover = message.get("coverArt");

        if (cover != null) {

            show = true;

            coverArt.setVisibility(View.VISIBLE);

            if (cover instanceof Number) {
                coverArt.setImageResource(((Number)cover).intValue());
            } else {
                SqueezeCtrl.imageLoader.loadImage((String)cover, SqueezeCtrl.coverSize, SqueezeCtrl.coverOptions, coverListener);
            }
        }

        // Nothing to display for this message
        if (show == false) {
            return true;
        }

        return super.isLocked();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.tablet_server_message, container, false);

        topText = (TextView)rootView.findViewById(R.id.text_top);
        coverArt = (ImageView)rootView.findViewById(R.id.cover_art);
        bottomText = (TextView)rootView.findViewById(R.id.text_bottom);

        return rootView;
    }

    /**
     * Does nothing until onCreateView has inflated rootView. Above API 15 the newer setBackground
     * call is used.
     */
    public final void setBackground(Drawable bg) {

        if (rootView != null) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                rootView.setBackground(bg);
            } else {
                rootView.setBackgroundDrawable(bg);
            }

        }
    }

    /**
     * Builds the filter for SERVER_MESSAGE in the EVENT_SERVER_MANAGER category. It is registered
     * only in onResume.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        filter = new IntentFilter();

        filter.addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER");
        filter.addAction("com.garmerex.android.squeezectrl.SERVER_MESSAGE");
    }

    /**
     * Chains the queue, so when one message hides the next one is shown.
     */
    @Override
    protected final void onHidden() {

        if (!messageQueue.isEmpty()) {
            show();
        }
    }

    /**
     * rootView exists only after onCreateView, so the target is set here. The auto-hide delay
     * value is 1500.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setTargetView(rootView);
        setAutoHideDelay(1500);
    }

    /**
     * Clears paused before registering, so covers for new messages can be applied.
     */
    @Override
    public final void onResume() {

        paused = false;

        broadcastManager.registerReceiver(receiver, filter);

        super.onResume();
    }

    /**
     * Unregisters before clearing the queue, so no new broadcast refills it afterwards.
     */
    @Override
    public final void onPause() {

        paused = true;

        broadcastManager.unregisterReceiver(receiver);

        messageQueue.clear();

        super.onPause();
    }
}
