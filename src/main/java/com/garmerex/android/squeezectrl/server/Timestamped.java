/*
 * Base class that stamps each object with its construction time in milliseconds.
 */
package com.garmerex.android.squeezectrl.server;

public abstract class Timestamped {

    // creation time in milliseconds
    public final long startTime = System.currentTimeMillis();

    public Timestamped() {
    }
}
