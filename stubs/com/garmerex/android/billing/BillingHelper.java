// Stand-in for the store's in-app billing service, which cannot be had here. It answers unpaid:
// setup works, the inventory holds no purchase and a buy request is refused (billing
// unavailable). Only a test's own call to addTestPurchase puts a purchase in the inventory.
package com.garmerex.android.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingHelper {
    private static final Map<String, Purchase> testPurchases = new ConcurrentHashMap<>();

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

    public void startSetup(ResultListener listener) {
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

    public void logDebug(String message) {
        Log.d("BillingHelper", message);
    }

    public void logError(String message) {
        Log.e("BillingHelper", message);
    }
}
