package com.garmerex.android.squeezectrl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.MusicServer;

/**
 * Runs the app as Android would: the real SqueezeCtrl (made by Robolectric), MainActivity, and the
 * ServerManager service it starts and binds, against the music server stand-in on 127.0.0.1.
 */
final class AppHarness implements AutoCloseable {
    final Application app;
    final MusicServer server;
    ServiceController<ServerManager> service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    AppHarness(String user, String password) throws Exception {
        System.setProperty("squeezectrl.discovery", MusicServer.HOST);
        System.setProperty("squeezectrl.mysb", MusicServer.HOST);
        app = RuntimeEnvironment.getApplication();
        server = MusicServer.start(0, user, password);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(ServerManager.class).create();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ServerManager.class),
                service.get().onBind(new Intent(app, ServerManager.class)));
    }

    /** The app's own server setting, pointed at the stand-in. */
    AppHarness useServerSetting() {
        return useServerSetting(MusicServer.HOST + ":" + server.port);
    }

    AppHarness useServerSetting(String address) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverAddress", address).putInt("selectedServer", 0).apply();
        return this;
    }

    /** A start after the first: the welcome screen was seen. */
    AppHarness notFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("version", 1).apply();
        return this;
    }

    MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
    }

    /** Runs the main looper and hands started-service intents to the service, as Android does. */
    void idle() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; the screen shows " + screenTexts()
                    + "; the server saw " + server.seen);
            Thread.sleep(20);
        }
    }

    /** The app's windows, bottom first: the activity, then dialogs and popups over it. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the screen shows, bottom window first. */
    List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            if (!texts.isEmpty()) texts.add("[over it]");
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Types into the shown text field with this hint. */
    void type(String hint, String text) {
        EditText field = null;
        for (View window : windows()) {
            if (field == null) field = findField(window, hint);
        }
        if (field == null) throw new AssertionError("no field " + hint);
        field.setText(text);
    }

    private static EditText findField(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) v).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses an item of the options menu, as prepared for the screen now. */
    void chooseMenuItem(int id) {
        Menu menu = new RoboMenu(activity);
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        if (!item.isVisible() || !item.isEnabled()) throw new AssertionError(item.getTitle() + " can't be chosen");
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Taps the shown view with this text, in the top-most window that has it, as a user would. */
    void press(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = find(windows.get(i), text);
            if (v != null) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                windows.get(i).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                windows.get(i).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on the screen: " + screenTexts());
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    boolean shows(String text) {
        return screenTexts().contains(text);
    }

    /** A picture of the main window (with Robolectric's native graphics). */
    void savePicture(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Ends the run: the app leaves (the service's end closes its connections), then the stand-in stops. */
    @Override
    public void close() {
        try {
            if (controller != null) controller.pause().stop().destroy();
            service.destroy();
        } finally {
            server.stop();
        }
    }
}
