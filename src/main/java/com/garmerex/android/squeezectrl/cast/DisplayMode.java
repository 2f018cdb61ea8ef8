/*
 * Integer constants for PlayerState.displayMode; PLAYER, value 0, is that field's starting value.
 */
package com.garmerex.android.squeezectrl.cast;

/**
 * What the notification shows: the current player (PLAYER), no player, a lost connection to be
 * re-made, or no connection yet.
 */
public final class DisplayMode {
    public static final int PLAYER = 0;
    public static final int NO_PLAYER = 1;
    public static final int CONNECTION_BROKEN = 2;
    public static final int NOT_CONNECTED = 3;
}
