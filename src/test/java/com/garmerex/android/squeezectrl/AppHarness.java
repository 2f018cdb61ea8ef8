package com.garmerex.android.squeezectrl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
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
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverAddress", MusicServer.HOST + ":" + server.port).apply();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run until the condition holds; fails after ten seconds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The texts the screen shows, main window first, then each open dialog. */
    List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                texts.add("[dialog " + f.getClass().getSimpleName() + "]");
                collect(((DialogFragment) f).getDialog().getWindow().getDecorView(), texts);
            }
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

    @Override
    public void close() {
        try {
            if (controller != null) controller.pause().stop().destroy();
            service.destroy();
        } catch (RuntimeException ignored) {
            // the app is going away
        } finally {
            server.stop();
        }
    }
}
