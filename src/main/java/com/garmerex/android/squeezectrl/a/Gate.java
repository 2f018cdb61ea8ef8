package com.garmerex.android.squeezectrl.a;

/**
 * A switch that fling and scroll targets answer before a gesture acts.
 */
public interface Gate {
    boolean isEnabled();
}
