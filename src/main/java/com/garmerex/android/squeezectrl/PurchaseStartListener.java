/*
 * Handles the billing setup result before a purchase. On failure it resets the stored purchase
 * state to 0 unless it is 1, then shows a connection error; on success it starts the purchase
 * flow.
 */
package com.garmerex.android.squeezectrl;

import com.garmerex.android.billing.BillingHelper;
import com.garmerex.android.billing.BillingResult;

final class PurchaseStartListener implements BillingHelper.ResultListener {

    final InAppHelper helper;

    PurchaseStartListener(InAppHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onResult(BillingResult result) {
        if (!result.isSuccess()) {
            if (this.helper.prefs.getInt("tabletModePurchasedState", 0) != 1) {
                this.helper.prefs.edit().putInt("tabletModePurchasedState", 0).apply();
            }
            this.helper.callback.showError(this.helper.resources.getString(R.string.error_connecting_inapp));
            return;
        }

        this.helper.startPurchase();
    }
}
