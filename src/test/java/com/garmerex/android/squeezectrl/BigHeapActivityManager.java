/*
 * A Robolectric shadow of ActivityManager whose getMemoryClass always answers 256, so any test
 * that installs it sees a large heap instead of the runner's default.
 */
package com.garmerex.android.squeezectrl;

import android.app.ActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The emulated device has the heap of a phone (Robolectric's default memory class is 16 MB). */
@Implements(ActivityManager.class)
public class BigHeapActivityManager extends ShadowActivityManager {
    @Implementation
    protected int getMemoryClass() {
        return 256;
    }
}
