// Stand-in for the store's in-app billing service, which cannot be had here. It answers unpaid:
// setup works, the inventory holds no purchase and a buy request is refused (billing
// unavailable), as is any purchase flow result. Only a test's own call to addTestPurchase puts a
// purchase in the inventory; setTestUnavailable makes setup fail as on a device without the store.
package com.garmerex.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingHelper {
    private static final Map<String, Purchase> testPurchases = new ConcurrentHashMap<>();
    private static volatile boolean testUnavailable = false;

    public final Context context;
    public final Service service = new Service();
    public boolean asyncInProgress = false;
    public String asyncOperation = "";
    public int requestCode;
    public ResultListener purchaseListener;
    public String purchasingItemType;
    private boolean setupDone = false;

    public interface ResultListener {
        void onResult(BillingResult result);
    }

    /** The billing service: refuses every purchase with response 3 (billing unavailable). */
    public static final class Service {
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }
    }

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
    }

    /** For tests only: makes the inventory hold purchase. */
    public static void addTestPurchase(Purchase purchase) {
        testPurchases.put(purchase.sku, purchase);
    }

    /** For tests only: the billing service is missing from the device, so setup fails. */
    public static void setTestUnavailable(boolean unavailable) {
        testUnavailable = unavailable;
    }

    public void startSetup(ResultListener listener) {
        if (testUnavailable) {
            listener.onResult(new BillingResult(3, "Billing service unavailable on device."));
            return;
        }
        setupDone = true;
        listener.onResult(new BillingResult(0, "Setup successful."));
    }

    public void checkNotDisposed() {
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing helper not set up. Can't perform operation: " + operation);
        }
    }

    public Inventory queryInventory() {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        inventory.purchases.putAll(testPurchases);
        return inventory;
    }

    public int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    public static String describeResponse(int response) {
        return response == 3 ? "3:Billing Unavailable" : String.valueOf(response);
    }

    public void endAsyncOperation() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /**
     * The result of the purchase flow launched with requestCode: a cancel by the user, else
     * refused. Results for other requests are not this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || !asyncInProgress) {
            return false;
        }
        endAsyncOperation();
        ResultListener listener = purchaseListener;
        purchaseListener = null;
        if (listener != null) {
            listener.onResult(resultCode == Activity.RESULT_CANCELED
                    ? new BillingResult(-1005, "User canceled.")
                    : new BillingResult(3, "Unable to buy item"));
        }
        return true;
    }

    public void logDebug(String message) {
        Log.d("BillingHelper", message);
    }

    public void logError(String message) {
        Log.e("BillingHelper", message);
    }
}
