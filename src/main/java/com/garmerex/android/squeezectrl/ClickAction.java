/*
 * Holds the three modes that decide how a row tap is handled.
 */
package com.garmerex.android.squeezectrl;

/**
 * How a list row was clicked, as handed to ContentListFragment.handleItemClick.
 */
public final class ClickAction {
    public enum Mode {
        DEFAULT, SPINNER, CHECKBOX
    }
}
