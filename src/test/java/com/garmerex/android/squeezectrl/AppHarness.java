/*
 * Drives the whole app inside Robolectric for one test. The constructor starts MusicServer and
 * makes the ServerManager service bindable, and launch brings up MainActivity. The test then acts
 * through this class as a user would, by pressing texts, typing into fields, scrolling lists and
 * choosing menu items. Every action ends in idle, which delivers the service starts the app made
 * and runs the main looper a short step ahead, so the app, its services and the server progress
 * together. close undoes everything down to the static fields, so the next test in the same JVM
 * starts as in a fresh process.
 */
package com.garmerex.android.squeezectrl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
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
    /**
     * Replaced by restartService, so tests must read it afresh and not keep an old controller.
     */
    ServiceController<ServerManager> service;
    /**
     * Null until launch; idle refreshes activity from it.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * The intent that openStarted took, kept so back can deliver the result to it.
     */
    private ShadowActivity.IntentForResult started;
    /** The app's other services that run, by class name. */
    final java.util.Map<String, ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();

    AppHarness(String user, String password) throws Exception {
        // Both properties name the server's host and are set before anything is built here.
        System.setProperty("squeezectrl.discovery", MusicServer.HOST);
        System.setProperty("squeezectrl.mysb", MusicServer.HOST);
        app = RuntimeEnvironment.getApplication();
        // The port passed is 0; the port actually used is read later from server.port.
        server = MusicServer.start(0, user, password);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(ServerManager.class).create();
        // A bindService for ServerManager gets this instance's binder, so the activity and this
        // class share one service object.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ServerManager.class),
                service.get().onBind(new Intent(app, ServerManager.class)));
    }

    /** The service ends and Android makes a new one in the same process, as after the notification's close. */
    AppHarness restartService() {
        // The old instance is destroyed before the new one is made, and the new binder replaces
        // the old one for every later bind.
        service.destroy();
        service = Robolectric.buildService(ServerManager.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServerManager.class),
                service.get().onBind(new Intent(app, ServerManager.class)));
        return this;
    }

    /** The app's own server setting, pointed at the stand-in. */
    AppHarness useServerSetting() {
        return useServerSetting(MusicServer.HOST + ":" + server.port);
    }

    AppHarness useServerSetting(String address) {
        // apply commits in memory at once, so the app reads the values even before the disk write
        // ends.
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
        // setup takes the activity through create, start and resume to visible; the idle after it
        // hands over the service starts made on the way.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    MainActivity launch() {
        return launch(new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN));
    }

    /** Runs the main looper and hands started-service intents to their services, as Android does. */
    void idle() {
        Intent started;
        // Drains every started-service intent, including ones started while an earlier one was
        // being handled, before the looper runs.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component, or with ServerManager's, goes to this class's
            // ServerManager; any other named component goes to startOther.
            if (started.getComponent() != null && !started.getComponent().getClassName().equals(ServerManager.class.getName())) {
                startOther(started);
                continue;
            }
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs the main looper 20 ms ahead on its clock, so delayed posts come due over repeated
        // idles: a post delayed by 1000 ms runs on the 50th idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (controller != null) activity = controller.get(); // a recreate replaces it
    }

    /** Another service of the app: made when first started, ended when it stops itself. */
    private void startOther(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends android.app.Service> other = services.get(name);
        // A service that called stopSelf is destroyed, and the next start builds a fresh instance
        // that gets its own onCreate.
        if (other != null && shadowOf(other.get()).isStoppedBySelf()) {
            services.remove(name).destroy();
            other = null;
        }
        try {
            if (other == null) {
                other = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                services.put(name, other);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Every start, new instance or not, reaches onStartCommand with the same intent.
        other.withIntent(intent).startCommand(0, 1);
    }

    /** Lets the app run until the condition holds; fails after twenty seconds. */
    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The twenty seconds are wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; the screen shows " + screenTexts()
                    + "; the server saw " + server.seen);
            // Each round advances the looper 20 ms and sleeps 20 ms of real time, so both looper
            // work and other threads such as the server's get to run.
            Thread.sleep(20);
        }
    }

    /** What the stand-in saw after its first {@code from} requests. */
    String seenSince(int from) {
        // Copied under the list's lock as a snapshot that later requests don't change; from must
        // be at most the current size.
        synchronized (server.seen) {
            return new ArrayList<>(server.seen.subList(from, server.seen.size())).toString();
        }
    }

    /** The app's windows, bottom first: the activity, then dialogs and popups over it. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            // WindowManagerGlobal keeps every added window's root view in its private mViews;
            // reflection reads it, and the copy keeps later window changes out of the returned
            // list.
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
            // The marker goes in only once some text was found, for example ["Play", "[over it]",
            // "OK"] for a dialog over the activity.
            if (!texts.isEmpty()) texts.add("[over it]");
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A hidden view hides its whole subtree.
        if (!v.isShown()) return;
        // Buttons are TextViews too, so their labels are collected; empty texts are skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Types into the shown text field with this hint (null: the one with none). */
    void type(String hint, String text) {
        EditText field = null;
        for (View window : windows()) {
            // Windows are searched bottom first and the first match is kept, so a field in the
            // activity wins over one with the same hint in a dialog.
            if (field == null) field = findField(window, hint);
        }
        if (field == null) throw new AssertionError("no field " + hint);
        field.setText(text);
    }

    private static EditText findField(View v, String hint) {
        // Only a shown field matches, and its hint must equal the given text exactly.
        if (v instanceof EditText && v.isShown() && (hint == null ? ((EditText) v).getHint() == null
                : hint.contentEquals(((EditText) v).getHint()))) return (EditText) v;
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
        // The menu is inflated from R.menu.main_menu and prepared, but onCreateOptionsMenu is not
        // called, so id must be an item of that resource.
        activity.getMenuInflater().inflate(R.menu.main_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // A hidden or disabled item fails the test, as a user could not choose it.
        if (!item.isVisible() || !item.isEnabled()) throw new AssertionError(item.getTitle() + " can't be chosen");
        activity.onOptionsItemSelected(item);
        idle();
    }

    /**
     * Opens the activity that the app started last, as Android does: the main activity stops
     * under it.
     */
    <T extends Activity> ActivityController<T> openStarted(Class<T> type) {
        // Takes the next activity that the main one started, in start order.
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The main activity is paused and stopped first, as it would be under the opened screen.
        controller.pause().stop();
        ActivityController<T> opened = Robolectric.buildActivity(type, started.intent).setup();
        idle();
        return opened;
    }

    /** Back on the opened activity: it ends, and the main activity comes back with its result. */
    void back(ActivityController<?> opened) {
        opened.get().onBackPressed();
        // The result is read after back has finished the activity and before it is destroyed.
        int code = shadowOf(opened.get()).getResultCode();
        Intent data = shadowOf(opened.get()).getResultIntent();
        opened.pause().stop().destroy();
        // restart, then the result, then resume: the main activity gets onActivityResult before
        // onResume.
        controller.restart();
        shadowOf(activity).receiveResult(started.intent, code, data);
        controller.resume();
        idle();
    }

    /** Taps the shown view with this text, in the top-most window that has it, as a user would. */
    void press(String text) {
        List<View> windows = windows();
        // Top-most window first, so a dialog's view wins over a view with the same text beneath
        // it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = find(windows.get(i), text);
            if (v != null) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                // The tap hits the view's centre in window coordinates; for example, a view at
                // (100, 200) sized 80 by 40 gets (140, 220).
                float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                // Dispatched at the window's root, so the touch goes through normal hit testing;
                // the up comes 50 ms after the down, which makes a tap and not a long press.
                windows.get(i).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                windows.get(i).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no \"" + text + "\" on the screen: " + screenTexts());
    }

    /** Scrolls the lists of the top-most window, as a user would, until a row shows the text. */
    void scrollTo(String text) {
        List<View> windows = windows();
        // Only the top-most window's lists are searched.
        View top = windows.get(windows.size() - 1);
        for (View list : listsIn(top, new ArrayList<>())) {
            int count = list instanceof AbsListView ? ((AbsListView) list).getCount()
                    : ((RecyclerView) list).getAdapter().getItemCount();
            // Each position not yet showing the text scrolls one step further and lays out again,
            // so rows further down get bound before the next find.
            for (int i = 0; i < count; i++) {
                View row = find(list, text);
                if (row != null) {
                    // the row goes to the top of the list, whole
                    while (row.getParent() != list) row = (View) row.getParent();
                    i = list instanceof AbsListView ? ((AbsListView) list).getPositionForView(row)
                            : ((RecyclerView) list).getChildAdapterPosition(row);
                    scrollList(top, list, i);
                    return;
                }
                scrollList(top, list, i);
            }
        }
        throw new AssertionError("no \"" + text + "\" in the lists: " + screenTexts());
    }

    private static void scrollList(View window, View list, int position) {
        if (list instanceof AbsListView) ((AbsListView) list).setSelection(position);
        else ((RecyclerView) list).scrollToPosition(position);
        // The window is measured and laid out at its present size right away, so the list binds
        // the rows for the new position before the next search.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
    }

    private static List<View> listsIn(View v, List<View> lists) {
        // Lists nested in lists are found too, outer ones first.
        if (v.isShown() && (v instanceof AbsListView || v instanceof RecyclerView)) lists.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) listsIn(((ViewGroup) v).getChildAt(i), lists);
        }
        return lists;
    }

    static View find(View v, String text) {
        if (!v.isShown()) return null;
        // Needs an exact, whole-text match; the first shown match in depth-first order wins.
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
        // True when any window shows exactly this text.
        return screenTexts().contains(text);
    }

    /** A picture of the main window (with Robolectric's native graphics). */
    void savePicture(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out: its width and height size the bitmap, and
        // Bitmap.createBitmap rejects 0.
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
            // Tear-down runs in reverse: the activity, then the other services, then
            // ServerManager.
            if (controller != null) controller.pause().stop().destroy();
            for (ServiceController<?> other : services.values()) other.destroy();
            service.destroy();
        } finally {
            // The server stops and the statics are reset even when a destroy throws, so one
            // failing test does not spoil the next.
            server.stop();
            resetStatics();
        }
    }

    /**
     * What a new process would start with: the statics that the app, the local broadcast manager
     * and the billing stand-in keep across the tests of one JVM.
     */
    static void resetStatics() {
        // Each static goes back to the value a fresh process would have, set by reflection
        // whatever the field's access.
        setStatic(BaseApp.class, "firstRun", false);
        setStatic(BaseApp.class, "upgraded", false);
        setStatic(BaseApp.class, "legacyMode", false);
        setStatic(BaseApp.class, "configChanged", false);
        setStatic(BaseApp.class, "currentColor", 0);
        setStatic(BaseApp.class, "lastUrl", null);
        setStatic(BaseApp.class, "lastTitle", null);
        setStatic(SqueezeCtrl.class, "autoConnect", true);
        setStatic(SqueezeCtrl.class, "showWelcome", false);
        setStatic(SqueezeCtrl.class, "showNewFeatures", false);
        SqueezeCtrl.viewCache.clear();
        setStatic(ServerManager.class, "autoLoadState", ServerManager.LoadState.AUTO_LOAD_DONE);
        setStatic(ServerManager.class, "isRunning", false);
        setStatic(ServerManager.class, "havePlayer", false);
        setStatic(ServerManager.class, "connectionMode", 0);
        setStatic(ServerManager.class, "configuredServers", null);
        setStatic(ServerManager.class, "currentServer", null);
        setStatic(ServerManager.class, "serverStatus", null);
        setStatic(ServerManager.class, "menuManager", null);
        setStatic(ServerManager.class, "loginMessage", null);
        ServerManager.discoveredServers.clear();
        setStatic(MenuManager.class, "autoLoadId", null);
        setStatic(PlaylistManager.class, "broadcastManager", null);
        setStatic(PlaylistManager.class, "listUpdater", null);
        setStatic(PlaylistManager.class, "serverManager", null);
        setStatic(PlaylistManager.class, "currentIndex", -1);
        setStatic(PlaylistManager.class, "playlistSize", 0);
        setStatic(PlaylistManager.class, "serverActions", null);
        setStatic(PlaylistManager.class, "timeStamp", 0.0);
        setStatic(PlaylistManager.class, "duration", 0.0);
        setStatic(PlaylistFragment.class, "broadcastManager", null);
        setStatic(ServerMessageHelper.class, "broadcastManager", null);
        setStatic(NotificationProvider.class, "foreground", false);
        setStatic(NotificationProvider.class, "notificationBuilder", null);
        setStatic(ContentListFragment.class, "activeCallback", null);
        setStatic(BackgroundHelper.class, "playerBgs", null);
        setStatic(LayoutHelper.class, "currentViewType", 0);
        // Named by string: Class.forName loads the class by name, whatever its access from this
        // package.
        setStatic("com.garmerex.android.squeezectrl.download.DownloadDatabase", "instance", null);
        setStatic(com.garmerex.android.squeezectrl.download.DownloadController.class, "localBroadcastManager", null);
        // With the instance cleared, the next getInstance makes a new broadcast manager without
        // the last test's receivers.
        setStatic(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // the media router with its routes, and the cast and watch stand-ins' devices and messages
        setStatic(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
        setStatic(com.google.android.gms.cast.CastRouteProvider.class, "instance", null);
        setStatic(com.google.android.gms.cast.Cast.class, "session", null);
        com.google.android.gms.cast.Cast.sent.clear();
        com.google.android.gms.wearable.Wearable.nodes.clear();
        com.google.android.gms.wearable.Wearable.sent.clear();
        try {
            // This map and the lists below are emptied in place rather than replaced, so every
            // holder of the same object sees it cleared.
            Field purchases = com.garmerex.android.billing.BillingHelper.class.getDeclaredField("testPurchases");
            purchases.setAccessible(true);
            ((java.util.Map<?, ?>) purchases.get(null)).clear();
            com.garmerex.android.billing.BillingHelper.setTestUnavailable(false);
            Field tracks = PlaylistManager.class.getDeclaredField("tracks");
            tracks.setAccessible(true);
            ((List<?>) tracks.get(null)).clear();
            Field watchListeners = com.google.android.gms.wearable.Wearable.class.getDeclaredField("listeners");
            watchListeners.setAccessible(true);
            ((List<?>) watchListeners.get(null)).clear();
            // what the notification showed last: a static final snapshot, made fresh again
            Field shown = NotificationProvider.class.getDeclaredField("state");
            shown.setAccessible(true);
            CoverItemData fresh = new CoverItemData();
            // Every instance field is copied from a new CoverItemData onto the kept object; static
            // fields are skipped, since they belong to no object.
            for (Field f : CoverItemData.class.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                f.set(shown.get(null), f.get(fresh));
            }
            Field pending = PlaylistManager.class.getDeclaredField("pendingChanges");
            pending.setAccessible(true);
            ((java.util.Collection<?>) pending.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String owner, String name, Object value) {
        try {
            // Looks the class up by name, then sets the field as the Class form does.
            setStatic(Class.forName(owner), name, value);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> owner, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared by owner itself, not inherited ones.
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null since the field is static; a primitive field takes the boxed
            // value unwrapped, and widened where needed.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // The message names the field as Owner.name, to show which reset failed.
            throw new IllegalStateException(owner.getSimpleName() + "." + name, e);
        }
    }
}
