/*
 * Declares what a panel controller offers its activity. The activity binds it with attachActivity,
 * sets its background from a bitmap or a drawable (or clears it), registers one ViewListener,
 * shows, hides and queries it, and ends it with destroy.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Operations a panel controller offers to the activity it attaches to: background image or
 * drawable, release, view callback, visibility and elevation.
 */
public interface PanelController {
        /**
         * Receives the view that was clicked; the one listener is set through setListener.
         */
        interface ViewListener {
                public void onViewClick(View v);
        }

        public void setBackgroundImage(Bitmap artwork);
        public void setBackgroundDrawable(Drawable drawable);
        public void destroy();
        public void setListener(ViewListener callback);
        public void attachActivity(Activity activity);
        public void show();
        public boolean isShowing();
        public void hide();
        @SuppressWarnings("unused")
        public void clearBackground();
        @SuppressWarnings("unused")
        public void setElevation(float elevation);
}
