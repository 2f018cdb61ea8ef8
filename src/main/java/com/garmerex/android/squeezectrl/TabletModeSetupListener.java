/*
 * Handles the billing setup result for the tablet mode check, setting setupFinished whatever the
 * outcome. A failed setup uses the same 14-day rule as a failed inventory query, and a successful
 * one starts a TabletModeCheckTask unless one is already running.
 */
package com.garmerex.android.squeezectrl;

import com.garmerex.android.billing.BillingHelper;
import com.garmerex.android.billing.BillingResult;

final class TabletModeSetupListener implements BillingHelper.ResultListener {

    final InAppHelper helper;

    TabletModeSetupListener(InAppHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onResult(BillingResult result) {
        this.helper.setupFinished = true;
        if (!result.isSuccess()) {
            if ((System.currentTimeMillis() - this.helper.prefs.getLong("lastSuccessfulTabletMode", 0)) > 2*7*24*60*60*1000) {
                this.helper.callback.onTrialExpired();
            } else {
                this.helper.callback.updateTabletMode(false);
            }
        } else if (this.helper.pendingCheck == null) {
            this.helper.pendingCheck = this.helper.new TabletModeCheckTask().execute();
        }
    }
}
