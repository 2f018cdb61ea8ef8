/*
 * Checks and buys the "tablet_mode" in-app item through BillingHelper, keeps the outcome in
 * SharedPreferences and reports it to a PurchaseCallback. A successful setup or purchase starts a
 * TabletModeCheckTask, which queries the inventory off the main thread; pendingCheck keeps the
 * starters from launching a second task while one runs. After a successful setup,
 * PurchaseStartListener calls startPurchase, and the purchase result arrives in
 * onPurchaseFinished. The shared state lives in the preferences: tabletModePurchasedState (2 once
 * a purchase is confirmed, 0 when reset, absent until first written), tabletMode, and
 * lastSuccessfulTabletMode, the time of the last confirmed purchase.
 */
package com.garmerex.android.squeezectrl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garmerex.android.billing.BillingHelper;
import com.garmerex.android.billing.BillingResult;
import com.garmerex.android.billing.Inventory;
import com.garmerex.android.billing.Purchase;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class InAppHelper {

    final BillingHelper billingHelper;
    final Resources resources;
    final SharedPreferences prefs;
    final PurchaseCallback callback;
    final String packageName;

    /**
     * Holds the tablet_mode purchase from the latest successful inventory query, or null if the
     * query had none.
     */
    Purchase tabletPurchase;

    boolean purchaseStarted = false;
    boolean setupFinished = false;
    /**
     * Non-null while a check task is running. Both starters skip creating a new task then, and
     * onPostExecute clears it.
     */
    AsyncTask<Void, Void, Inventory> pendingCheck = null;
    /**
     * Read by the check task before it queries and again before it uses a result.
     */
    boolean cancelled = false;

    InAppHelper(Context c, SharedPreferences prefs, PurchaseCallback callback) {
        this.packageName = c.getPackageName();
        this.resources = c.getResources();
        this.prefs = prefs;
        this.billingHelper = new BillingHelper(c, prefs.getString("licky", ""));
        this.callback = callback;
    }

    /**
     * The asyncInProgress test below throws IllegalStateException if another billing operation is
     * still pending, so this must not be called while one runs.
     */
    final void startPurchase() {
        // 130 random bits printed in base 32 give a payload of up to 26 characters (130 / 5).
        // commit() writes it synchronously, so it is stored before the purchase screen opens.
        String payload = new BigInteger(130, new SecureRandom()).toString(32);
        this.prefs.edit().putString("purchasePayload", payload).commit();
        Activity activity = this.callback.getActivity();
        // Without an activity, no flow starts and no callback runs; only the payload is stored.
        if (activity != null) {
            BillingHelper helper = this.billingHelper;
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            if (helper.asyncInProgress) {
                throw new IllegalStateException("Can't start async operation (launchPurchaseFlow) because another async operation("
                        + helper.asyncOperation + ") is in progress.");
            }
            // From here on the helper counts as busy. Each failure path below calls
            // endAsyncOperation before reporting, so a later operation can start.
            helper.asyncOperation = "launchPurchaseFlow";
            helper.asyncInProgress = true;
            helper.logDebug("Starting async operation: launchPurchaseFlow");
            try {
                helper.logDebug("Constructing buy intent for tablet_mode, item type: inapp");
                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), "tablet_mode", "inapp", payload);
                int response = helper.getResponseCode(buyIntentBundle);
                // A non-zero response means there is no buy intent. It is passed to
                // onPurchaseFinished, which shows the message unless the code is 1 or -1005.
                if (response != 0) {
                    helper.logError("Unable to buy item, Error response: " + BillingHelper.describeResponse(response));
                    helper.endAsyncOperation();
                    onPurchaseFinished(new BillingResult(response, "Unable to buy item"));
                    return;
                }
                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                helper.logDebug("Launching buy intent for tablet_mode. Request code: 54321");
                // The request code, the listener and the item type are left on the helper for the
                // result of the launched screen. The async operation is not ended on this path.
                helper.requestCode = 54321;
                helper.purchaseListener = this::onPurchaseFinished;
                helper.purchasingItemType = "inapp";
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 54321, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                helper.logError("SendIntentException while launching purchase flow for sku tablet_mode");
                e.printStackTrace();
                helper.endAsyncOperation();
                onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."));
            } catch (RemoteException e) {
                helper.logError("RemoteException while launching purchase flow for sku tablet_mode");
                e.printStackTrace();
                helper.endAsyncOperation();
                onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"));
            }
        }
    }

    final void onPurchaseFinished(BillingResult result) {
        // A purchase is confirmed by the same inventory check as at start, which stores state 2.
        if (result.isSuccess()) {
            if (pendingCheck == null)
                pendingCheck = new TabletModeCheckTask().execute();
            return;
        }
        // Only responses -1005 and 1 (cancelled) continue. Any other failure shows its message
        // and stops.
        if (result.response != -1005 && result.response != 1) {
            this.callback.showError(result.message);
            return;
        }
        // For a result of 1 or -1005, a stored state of 1 is kept as it is and tablet stays false.
        // Any other state is reset to 0 with tabletMode off, and applyTabletMode receives the
        // tabletMode value read before the reset.
        boolean tablet = false;
        if (prefs.getInt("tabletModePurchasedState", 0) != 1) {
            tablet = this.prefs.getBoolean("tabletMode", false);
            this.prefs.edit().putInt("tabletModePurchasedState", 0).putBoolean("tabletMode", false).apply();
        }
        this.callback.applyTabletMode(tablet);
    }

    /**
     * Implemented by the owner. When getActivity returns null, startPurchase launches nothing.
     */
    public interface PurchaseCallback {

        void updateTabletMode(boolean tabletMode);

        void onTrialEnded();

        void onTrialExpired();

        void applyTabletMode(boolean tabletMode);

        void showError(String message);

        Activity getActivity();
    }

    /**
     * Runs the inventory query on a background thread and applies its result on the main thread in
     * onPostExecute.
     */
    final class TabletModeCheckTask extends AsyncTask<Void, Void, Inventory> {

        @Override
        protected final Inventory doInBackground(Void[] params) {
            Inventory result;
            try {
                // Returning null here makes onPostExecute take the same branch as a failed query.
                if (InAppHelper.this.cancelled)
                    return null;

                result = InAppHelper.this.billingHelper.queryInventory();
            } catch (Exception e) {
                result = null; // a failed query counts as no result
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Inventory result) {
            boolean tablet = false;
            // Cleared first so that a later setup or purchase can start a new check, even when
            // this one returns early below.
            InAppHelper.this.pendingCheck = null;
            if (result != null) {
                if (InAppHelper.this.cancelled)
                    return;
                InAppHelper.this.tabletPurchase = result.purchases.get("tablet_mode");
                // A purchase counts only if it belongs to this package, is for tablet_mode and has
                // purchaseState 0.
                if (InAppHelper.this.tabletPurchase != null &&
                        InAppHelper.this.packageName.equals(InAppHelper.this.tabletPurchase.packageName) &&
                        "tablet_mode".equals(InAppHelper.this.tabletPurchase.sku) &&
                        InAppHelper.this.tabletPurchase.purchaseState == 0) {
                    Log.d("InAppHelper", "Tablet Mode purchased");
                    SharedPreferences.Editor editor = InAppHelper.this.prefs.edit();
                    editor.putLong("lastSuccessfulTabletMode", System.currentTimeMillis());
                    // Tablet mode is switched on automatically only on the first confirmation
                    // (state below 2), when it is off and the screen is at least 720 dp wide. For
                    // example, a 1440 px wide screen at density 2.0 gives 1440 / 2.0 = 720, so it
                    // qualifies. tablet is true only when this step turned the mode on.
                    if (InAppHelper.this.prefs.getInt("tabletModePurchasedState", -1) < 2 && !InAppHelper.this.prefs.getBoolean("tabletMode", false)) {
                        DisplayMetrics metrics = InAppHelper.this.resources.getDisplayMetrics();
                        if (((float)metrics.widthPixels) / metrics.density >= 720) {
                            tablet = true;
                            editor.putBoolean("tabletMode", true);
                        }
                    }
                    // Written on every confirmation, so the state becomes 2 even when tablet mode
                    // was not turned on.
                    editor.putInt("tabletModePurchasedState", 2).apply();
                } else {
                    // The -1 default marks a key that was never written. That case is reported as
                    // the trial ending rather than as a lost purchase.
                    int state = InAppHelper.this.prefs.getInt("tabletModePurchasedState", -1);
                    if (state != -1) {
                        // Any other stored state, such as 1, leaves the preferences unchanged, and
                        // tablet stays false.
                        switch (state) {
                            case 0:
                                Log.d("InAppHelper", "Tablet Mode not purchased");
                                // tablet carries the value tabletMode had before it is forced off.
                                tablet = InAppHelper.this.prefs.getBoolean("tabletMode", false);
                                SharedPreferences.Editor editor = InAppHelper.this.prefs.edit();
                                editor.putBoolean("tabletMode", false);
                                editor.apply();
                                break;
                            case 2:
                                Log.d("InAppHelper", "Tablet Mode was purchased, but cancelled.");
                                // A purchase missing from the inventory is revoked only after more
                                // than 3600000 ms (one hour) since the last confirmation. For
                                // example, 30 minutes after it, nothing changes and tablet stays
                                // false.
                                if ((System.currentTimeMillis() - InAppHelper.this.prefs.getLong("lastSuccessfulTabletMode", 0)) > 3600000) {
                                    tablet = InAppHelper.this.prefs.getBoolean("tabletMode", false);
                                    editor = InAppHelper.this.prefs.edit();
                                    editor.putInt("tabletModePurchasedState", 0);
                                    editor.putBoolean("tabletMode", false);
                                    editor.apply();
                                }
                                break;
                        }
                    } else {
                        Log.d("InAppHelper", "Tablet Mode trial ended");
                        InAppHelper.this.callback.onTrialEnded();
                    }
                }
                // Reached for every non-null result that was not stopped by cancelled, including
                // the trial-ended case.
                InAppHelper.this.callback.updateTabletMode(tablet);
            } else {
                // 2*7*24*60*60*1000 is 1,209,600,000 ms, or 14 days, which still fits in an int.
                // With no stored success time, the default 0 makes the gap the whole current clock
                // value, so onTrialExpired is called.
                if ((System.currentTimeMillis() - InAppHelper.this.prefs.getLong("lastSuccessfulTabletMode", 0)) > 2 * 7 * 24 * 60 * 60 * 1000) {
                    InAppHelper.this.callback.onTrialExpired();
                } else {
                    InAppHelper.this.callback.updateTabletMode(false);
                }
            }
        }
    }
}
