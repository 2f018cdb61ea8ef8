/*
 * Adds cast route tracking and the tablet mode purchase gate to the base screens. Routes are
 * watched only between onStart and onStop; each change recounts them and tells the cast button,
 * while selections go to the service as broadcasts. onTabletSetup starts a purchase check through
 * InAppHelper, and its answer comes back in the PurchaseCallback methods: they recreate the
 * activity when the mode flips, or let restoreSession go on after a first check. The stored
 * purchase state is -1 when never stored, 0 when stored unpaid and above 0 when paid.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;

/**
 * The launcher activity: the phone and tablet screens of MainActivityBase, plus the tablet mode
 * purchase check.
 */
public class MainActivity extends MainActivityBase implements InAppHelper.PurchaseCallback {
    /**
     * Created lazily by the first tablet setup or purchase tap and then reused, so
     * onActivityResult can hand the purchase answer to the helper that started it.
     */
    private InAppHelper inAppHelper;
    private MediaRouter castRouter;
    private MediaRouteSelector castSelector;

    /**
     * Counts the cast routes for the cast button, and hands the cast device chosen or dropped with
     * it to the service's cast helper.
     */
    private final MediaRouter.Callback castCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            countCastRoutes(router);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            countCastRoutes(router);
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.CAST_DEVICE_SELECTED")
                    .putExtra("castInfo", route.getExtras()));
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.CAST_DEVICE_UNSELECTED"));
        }
    };
    /**
     * Set while the check started by restoreSession's purchase gate (state never stored) is out.
     */
    private boolean firstCheck;

    @Override
    protected void initLayout() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The selector admits only cast devices for this app's id, and the discovery flag asks the
        // router to scan while the activity is started.
        castSelector = new MediaRouteSelector.Builder().addControlCategory(
                CastMediaControlIntent.categoryForCast(getString(R.string.app_id))).build();
        castRouter = MediaRouter.getInstance(this);
        castRouter.addCallback(castSelector, castCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        // Counts once right away so that routes known before the callback was added are counted
        // too.
        countCastRoutes(castRouter);
    }

    @Override
    public void onStop() {
        // Removing the callback also ends the discovery requested in onStart.
        castRouter.removeCallback(castCallback);
        super.onStop();
    }

    /**
     * The cast button asks again for its state, which follows the count.
     */
    private void countCastRoutes(MediaRouter router) {
        // The count starts from zero on every change and leaves out the default route: two cast
        // devices plus the device's own route give 2.
        castRouteCount = 0;
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (!route.isDefault() && route.matchesSelector(castSelector))
                castRouteCount++;
        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.REQUEST_CAST_ROUTE_STATUS"));
    }

    @Override
    LayoutHelper createContentController(AppCompatActivity activity, LocalBroadcastManager broadcastManager,
                                         FragmentManager fragmentManager, SearchController searchController,
                                         SharedPreferences prefs, SharedPreferences privatePrefs,
                                         Bundle savedInstanceState) {
        return new LayoutHelper(activity, broadcastManager, fragmentManager, searchController, prefs,
                privatePrefs, savedInstanceState);
    }

    /**
     * Leaving tablet mode is always allowed; entering it needs the purchase.
     */
    @Override
    protected boolean canChangeMode() {
        // With tabletMode off and state 0 this is false, so entry is blocked; with tabletMode on
        // it is always true, whatever the state.
        return privatePrefs.getBoolean("tabletMode", false)
                || privatePrefs.getInt("tabletModePurchasedState", -1) > 0;
    }

    /**
     * Checks the tablet mode purchase; the answer comes back through PurchaseCallback.
     */
    @Override
    protected void onTabletSetup() {
        // firstCheck is true only when no state was ever stored, which is when restoreSession
        // waits for this answer.
        firstCheck = privatePrefs.getInt("tabletModePurchasedState", -1) == -1;
        if (inAppHelper == null)
            inAppHelper = new InAppHelper(this, privatePrefs, this);
        // Before billing is set up, the setup listener runs the check; after that, a new check
        // task starts only if none is pending, so repeated calls never run two at once.
        if (!inAppHelper.setupFinished)
            inAppHelper.billingHelper.startSetup(new TabletModeSetupListener(inAppHelper));
        else if (inAppHelper.pendingCheck == null)
            inAppHelper.pendingCheck = inAppHelper.new TabletModeCheckTask().execute();
    }

    /**
     * Unpaid, the mode change item offers the purchase on a screen that can host the tablet layout.
     */
    @Override
    protected void updateMenuItems(Menu menu) {
        MenuItem item = menu.findItem(R.id.mode_change);
        // Otherwise the item keeps the visibility the menu gives it.
        if (item != null && !tabletLayout && !canChangeMode())
            item.setVisible(true);
    }

    /**
     * Unpaid, the mode change item starts the purchase; the mode changes only once the check
     * confirms it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An unpaid tap is used up here; a paid tap, or one that leaves tablet mode, goes to the
        // base class.
        if (item.getItemId() == R.id.mode_change && !canChangeMode()) {
            if (inAppHelper == null)
                inAppHelper = new InAppHelper(this, privatePrefs, this);
            inAppHelper.billingHelper.startSetup(new PurchaseStartListener(inAppHelper));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The purchase flow answers request 54321 to the billing helper that started it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper handles only its own request, and every other result goes to the base
        // class.
        if (inAppHelper != null && inAppHelper.billingHelper.handleActivityResult(requestCode, resultCode, data))
            return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In tablet mode the footer's toolbar carries the options menu.
     */
    public void setFooterToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * A tap on the dock view: the normal view until dockViewExitTimeout passes without a touch.
     */
    public void leaveDockView(View view) {
        // recreate() rebuilds the activity with forceNoDock set, so it opens in the normal view.
        forceNoDock = true;
        recreate();
    }

    public void selectPlayer(String id, String server) {
        // The selection goes to the server manager as a local broadcast that carries both the
        // player id and the server.
        localBroadcaster.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.INTERNAL_PLAYER_SELECT")
                .addCategory("com.garmerex.android.squeezectrl.EVENT_SERVER_MANAGER")
                .putExtra("playerId", id).putExtra("server", server));
    }

    /**
     * The now playing icon follows the panel that is shown.
     */
    public void onFragmentPaused() {
        refreshOptionsMenu();
    }

    // InAppHelper.PurchaseCallback

    /**
     * changed: the tablet mode flag was switched by the check. A first answer also lets
     * restoreSession pass its purchase gate, which it held while the state was never stored (a
     * confirmed purchase has stored 2 by now).
     */
    @Override
    public void updateTabletMode(boolean changed) {
        // A flipped flag needs a new layout, and recreating builds it.
        if (changed) {
            recreate();
        } else if (firstCheck) {
            firstCheck = false;
            // Storing 0 ends the first-check case for later launches, while a stored purchase
            // value such as 2 is kept.
            if (privatePrefs.getInt("tabletModePurchasedState", -1) == -1)
                privatePrefs.edit().putInt("tabletModePurchasedState", 0).apply();
            restoreSession();
        }
    }

    /**
     * Tablet mode stays off; updateTabletMode follows.
     */
    @Override
    public void onTrialEnded() {
    }

    @Override
    public void onTrialExpired() {
        // The old flag is read before clearing it, so the screen is recreated only if tablet mode
        // was on: true becomes false, and updateTabletMode(true) recreates.
        boolean tablet = privatePrefs.getBoolean("tabletMode", false);
        privatePrefs.edit().putBoolean("tabletMode", false).apply();
        updateTabletMode(tablet);
    }

    @Override
    public void applyTabletMode(boolean tabletMode) {
        // Only turning the mode on needs a rebuild here.
        if (tabletMode)
            recreate();
    }

    @Override
    public void showError(String message) {
        showErrorDialog(message, "inapp_error", true);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
