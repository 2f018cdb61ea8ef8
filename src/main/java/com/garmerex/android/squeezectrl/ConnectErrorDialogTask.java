/*
 * Captures an activity, an id and a text, and when run calls the activity's showConnectErrorDialog
 * with them, so the call can be queued as a Runnable.
 */
package com.garmerex.android.squeezectrl;

/**
 * Deferred call into {@link MainActivityBase} with an id and a string.
 */
final class ConnectErrorDialogTask implements Runnable {
  final MainActivityBase owner;
  final int id;
  final String text;

  /**
   * Holds the owner, id and text so the call can be made later, for example after posting.
   */
  ConnectErrorDialogTask(MainActivityBase owner, int id, String text) {
    this.owner = owner;
    this.id = id;
    this.text = text;
  }

  @Override
  public final void run() {
    owner.showConnectErrorDialog(id, text);
  }
}
