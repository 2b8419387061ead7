/*
 * Dialog handler that rebuilds the login method choices and then opens the method spinner so the
 * user can pick again.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

class RetryLoginListener implements DialogInterface.OnClickListener {
  final ChatLoginActivity activity;

  RetryLoginListener(ChatLoginActivity c) {
    this.activity = c;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.activity.setupLoginMethods();
    activity.loginMethodSpinner.performClick();
  }
}
