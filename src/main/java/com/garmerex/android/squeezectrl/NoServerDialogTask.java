/*
 * Wraps one call to the owner's showNoServerDialog in a Runnable, so the call can be posted and
 * made later on the thread that runs it.
 */
package com.garmerex.android.squeezectrl;

/**
 * Deferred call into {@link MainActivityBase}.
 */
final class NoServerDialogTask implements Runnable {
  final MainActivityBase owner;

  /**
   * Holds the owner so the call can be made later.
   */
  NoServerDialogTask(MainActivityBase owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.showNoServerDialog();
  }
}
