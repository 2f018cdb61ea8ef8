package com.garmerex.android.squeezectrl.cast;

/**
 * What the notification shows: the playing player (MODE_ONE), no player, a lost connection to be
 * re-made, or no connection yet.
 */
public final class DisplayMode {
    public static final int MODE_ONE = 0;
    public static final int MODE_TWO = 1;
    public static final int MODE_THREE = 2;
    public static final int MODE_FOUR = 3;
}
