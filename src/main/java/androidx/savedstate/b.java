/*
 * Wraps a SavedStateRegistry created for one owner. A static factory builds it. Restoring is only
 * allowed while the owner's lifecycle is still INITIALIZED, and it also attaches a Recreator
 * observer. Saving is handed straight to the registry.
 */
package androidx.savedstate;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

/**
 * Creates a {@link SavedStateRegistry} for an owner and restores and saves its state.
 */
public final class b {

    /**
     * Owner whose lifecycle gates restoring and which is handed to the Recreator.
     */
    private final SavedStateRegistryOwner b_4;
    public final SavedStateRegistry a;

    private b(SavedStateRegistryOwner owner) {
        this.b_4 = owner;
        this.a = new SavedStateRegistry();
    }

    public static b a(SavedStateRegistryOwner owner) {
        return new b(owner);
    }

    /**
     * Registers a {@link Recreator} with the owner's lifecycle and restores the registry.
     * Must be called while the owner's lifecycle is still in its initial state.
     *
     * @param savedState A Bundle containing previous saved state,
     *                   or null if there is no saved state.
     */
    public final void a(Bundle savedState) {
        Lifecycle lifecycle = b_4.getLifecycle();
        // This check runs before any observer is added, so a late call fails without changing the
        // lifecycle or the registry.
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage");
        }
        lifecycle.addObserver(new Recreator(b_4));
        a.performRestore(lifecycle, savedState);
    }

    /**
     * Saves the registry's state.
     *
     * @param outBundle    Bundle The bundle to save the state to.
     */
    public final void b(Bundle outBundle) {
        a.performSave(outBundle);
    }
}
