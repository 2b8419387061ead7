/*
 * Runs for a failed channel fetch: it hides the login activity's status message and shows the
 * error text in a dialog with a single OK button.
 */
package com.evnelor.mochat;

import com.evnelor.log.DialogHelper;

class ErrorMessageRunnable implements Runnable {
  final ChatLoginListener listener;
  final String message;
  ErrorMessageRunnable(ChatLoginListener listener, String message) {
    this.listener = listener;
    this.message = message;
  }

  @Override
  public void run() {
    listener.activity.hideMessage();
    DialogHelper.showDialog(listener.activity, message, "唉呀！", DialogHelper.OK);
  }
}
