/*
 * Dialog button handler that closes the change-password activity once the success dialog is
 * acknowledged, reaching it through the callback that created this handler.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

class PasswordChangeDismissListener implements DialogInterface.OnClickListener {
  final PasswordChangeCallback callback;

  PasswordChangeDismissListener(PasswordChangeCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    callback.activity.finish();
  }
}
