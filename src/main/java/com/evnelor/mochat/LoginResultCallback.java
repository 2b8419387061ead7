/*
 * Receives the login result. A null message means success and starts the chat connection; any
 * other message is shown in a dialog whose button closes the activity.
 */
package com.evnelor.mochat;

import com.evnelor.log.BiCallback;
import com.evnelor.log.DialogHelper;

class LoginResultCallback implements BiCallback<String> {
  final ChatActivity activity;
  LoginResultCallback(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accept(Object ctx, String message) {
    if (message == null) {
      activity.connectChat();
    } else {
      DialogHelper.showDialog(activity, message, "唉呀！", DialogHelper.OK, new FinishActivityListener(this));
    }
  }
}
