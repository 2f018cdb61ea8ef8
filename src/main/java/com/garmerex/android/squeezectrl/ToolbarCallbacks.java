package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Operations a toolbar offers to the activity it attaches to: artwork or drawable content,
 * refresh, view callback, visibility and elevation.
 */
public interface ToolbarCallbacks {
        interface ViewListener {
                public void onView(View v);
        }

        public void setArtwork(Bitmap artwork);
        public void setDrawable(Drawable drawable);
        public void update();
        public void setViewListener(ViewListener callback);
        public void attach(Activity activity);
        public void show();
        public boolean isVisible();
        public void hide();
        @SuppressWarnings("unused")
        public void reset();
        @SuppressWarnings("unused")
        public void setElevation(float elevation);
}
