// Stand-in for Google Play services' GoogleApiClient under its short name
// com.google.android.gms.common.api.f (Google Play services cannot be had here). The stand-in
// services are always there: b() (connect) connects and calls the connection callbacks on the
// main thread; c() disconnects; d() is isConnected, e() isConnecting.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class f {
    private final List<b> callbacks;
    private volatile boolean connected;

    f(List<b> callbacks) {
        this.callbacks = callbacks;
    }

    public void b() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    connected = true;
                    for (b callback : callbacks) {
                        callback.a((Bundle) null);
                    }
                }
            }
        });
    }

    public void c() {
        connected = false;
    }

    public boolean d() {
        return connected;
    }

    public boolean e() {
        return false;
    }

    /** GoogleApiClient.Builder */
    public static final class a_2 {
        private final List<b> callbacks = new ArrayList<>();

        public a_2(Context context) {
        }

        /** addApi */
        public a_2 a(Object api, Object options) {
            return this;
        }

        /** addConnectionCallbacks */
        public a_2 a(b callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** addOnConnectionFailedListener: the stand-in never fails */
        public a_2 a(c listener) {
            return this;
        }

        /** build */
        public f a() {
            return new f(callbacks);
        }
    }

    /** ConnectionCallbacks: a(Bundle) = onConnected, a(int) = onConnectionSuspended */
    public interface b {
        void a(Bundle hint);

        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        void a(com.google.android.gms.common.a_2 result);
    }
}
