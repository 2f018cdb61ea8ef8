// Part of the stand-in for the store's billing service (see BillingHelper): the owned items by sku.
package com.garmerex.android.billing;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {
    public final Map<String, Purchase> purchases = new HashMap<>();
}
