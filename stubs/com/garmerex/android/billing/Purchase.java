// Part of the stand-in for the store's billing service (see BillingHelper): one owned item.
package com.garmerex.android.billing;

public final class Purchase {
    public final String packageName;
    public final String sku;
    /** 0 purchased */
    public final int purchaseState;

    public Purchase(String packageName, String sku, int purchaseState) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseState = purchaseState;
    }
}
