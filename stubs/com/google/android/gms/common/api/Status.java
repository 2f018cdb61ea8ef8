// Stand-in for Google Play services' Status: a() = isSuccess.
package com.google.android.gms.common.api;

public final class Status implements j {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean a() {
        return success;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + "}";
    }
}
