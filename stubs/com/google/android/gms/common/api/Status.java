// Stand-in for Google Play services' Status.
package com.google.android.gms.common.api;

/**
 * Holds only success or failure, with no status code or message as Google Play services' Status
 * has.
 */
public final class Status implements Result {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + "}";
    }
}
