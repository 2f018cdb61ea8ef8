/*
 * Concrete ServerEvents subclass that adds no behavior of its own.
 */
package com.garmerex.android.squeezectrl.server;

public final class DefaultServerEvents extends ServerEvents {
    public DefaultServerEvents() {
    }
}
