package com.garmerex.android.squeezectrl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.Player;

/** Issue 16: the notification, car media browsing, cast and watch. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String A = "com.garmerex.android.squeezectrl.";

    private static AppHarness connected() throws Exception {
        AppHarness app = new AppHarness(null, null).useServerSetting().notFirstRun();
        app.launch();
        app.waitFor("the home menu", () -> app.shows("My Music") && app.shows("Living Room"));
        return app;
    }

    /** The texts of the notification's collapsed view, as the status bar would show it. */
    private static List<String> notification(AppHarness app) {
        Notification n = posted(app);
        return n == null ? new ArrayList<>() : texts(n.contentView.apply(app.app, new FrameLayout(app.app)), new ArrayList<>());
    }

    private static Notification posted(AppHarness app) {
        return shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Taps a button of the notification; its PendingIntent must be one Android 12 takes. */
    private static void tapNotification(AppHarness app, int id, String action) {
        posted(app).contentView.apply(app.app, new FrameLayout(app.app)).findViewById(id).performClick();
        // Robolectric finds a PendingIntent of the same mutability only
        assertNotNull(action + " is immutable", PendingIntent.getBroadcast(app.app, 0, new Intent(A + action),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        app.idle();
    }

    @Test
    public void theNotificationFollowsTheTrackAndItsButtonsControlThePlayer() throws Exception {
        try (AppHarness app = connected()) {
            Player living = app.server.players.get(0);
            app.server.request(living.id, "playlistcontrol", "cmd:load");
            app.waitFor("the first track", () -> notification(app).contains(living.queue.get(0).title));
            assertTrue(shadowOf(posted(app).contentIntent).isImmutable() && shadowOf(posted(app).deleteIntent).isImmutable());
            tapNotification(app, R.id.fwd, "REMOTE_FWD");
            app.waitFor("the next track", () -> living.index == 1 && notification(app).contains(living.queue.get(1).title)
                    && notification(app).contains(living.queue.get(1).artist));
            tapNotification(app, R.id.play, "REMOTE_PLAY");
            app.waitFor("the pause", () -> "pause".equals(living.mode));
            tapNotification(app, R.id.volup, "REMOTE_VOLUP");
            app.waitFor("louder", () -> living.volume == 42);
            tapNotification(app, R.id.voldn, "REMOTE_VOLDN");
            app.waitFor("softer", () -> living.volume == 40);
            tapNotification(app, R.id.rew, "REMOTE_REW");
            app.waitFor("the first track again", () -> living.index == 0 && notification(app).contains(living.queue.get(0).title));

            app.chooseMenuItem(R.id.connect);
            app.waitFor("the connect variant", () -> notification(app).contains("Not connected"));
            tapNotification(app, R.id.connect_button, "REMOTE_CONNECT");
            app.waitFor("connected again", () -> notification(app).contains(living.queue.get(0).title));

            for (Player p : app.server.players) app.server.setConnected(p, false);
            app.waitFor("the no-player variant", () -> notification(app).contains("No player selected"));
            tapNotification(app, R.id.close, "REMOTE_CLOSE");
            app.waitFor("the end", () -> shadowOf(app.service.get()).isStoppedBySelf() && notification(app).isEmpty());
        }
    }
}
