package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browse: the home menu, content lists, item actions, settings items, music source, header menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private static AppHarness start() throws Exception {
        AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun();
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        return app;
    }

    @Test
    public void homeNodeOpensItsSubmenuAndBackAndUpReturn() throws Exception {
        try (AppHarness app = start()) {
            assertFalse(upShown(app));
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Artists") && app.shows("New Music"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte"));
            back(app);
            app.waitFor("my music again", () -> app.shows("New Music") && !app.shows("Lena Byte"));
            back(app);
            app.waitFor("home again", () -> app.shows("Favorites") && !app.shows("New Music"));
            assertFalse(upShown(app));
            app.press("My Music");
            app.waitFor("my music", () -> app.shows("Artists"));
            app.press("Artists");
            app.waitFor("the artists", () -> app.shows("Lena Byte"));
            // up goes home, as the action bar's home handler says
            pressView(app, upButton(app));
            app.waitFor("home by up", () -> app.shows("Favorites") && !app.shows("Lena Byte") && !upShown(app));
        }
    }

    static void back(AppHarness app) {
        app.activity.onBackPressed();
        app.idle();
    }

    private static View upButton(AppHarness app) {
        return find(app.activity.getWindow().getDecorView(), "Navigate up");
    }

    private static boolean upShown(AppHarness app) {
        View up = upButton(app);
        return up != null && up.isShown();
    }

    private static View find(View v, String description) {
        if (v.getContentDescription() != null && description.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap in the middle of the view, as a user makes it. */
    static void pressView(AppHarness app, View v) {
        assertTrue("not shown: " + v, v != null && v.isShown());
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.idle();
    }
}
