package com.garmerex.android.squeezectrl;

/**
 * Deferred call into {@link UiController}.
 */
final class DeferredUiTask implements Runnable {
  final UiController owner;

  /**
   * Holds the owner so the call can be made later.
   */
  DeferredUiTask(UiController owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    UiController.access$1300(owner);
  }
}
