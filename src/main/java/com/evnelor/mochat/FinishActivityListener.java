/*
 * Dialog button handler that closes the chat activity owned by the given login result callback,
 * used by the failed-login dialog.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

class FinishActivityListener implements DialogInterface.OnClickListener {
  final LoginResultCallback callback;
  FinishActivityListener(LoginResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    callback.activity.finish();
  }
}
