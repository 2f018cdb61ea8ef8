/*
 * Abstract base for server events, declaring an empty Listener interface.
 */
package com.garmerex.android.squeezectrl.server;

public abstract class ServerEvents {
    public ServerEvents() {
    }

    public interface Listener {
    }
}
