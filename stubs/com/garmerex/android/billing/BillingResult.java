// Part of the stand-in for the store's billing service (see BillingHelper).
package com.garmerex.android.billing;

public final class BillingResult {
    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }
}
