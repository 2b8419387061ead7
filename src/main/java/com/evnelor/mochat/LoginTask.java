/*
 * Checks a login against the telnet client in the background. doWork connects, logs in, closes the
 * connection and stores the error string as the result. onWorkDone then hides the status message,
 * records the keep-alive setting and the account name only on success, and passes the result to
 * the callback.
 */
package com.evnelor.mochat;

import android.content.Context;

import com.evnelor.log.BiCallback;
import com.evnelor.log.Holder;
import com.evnelor.ptt.client.PttClient;
import com.evnelor.telnet.AndroidTelnetClient;
import com.evnelor.telnet.TaskOutcome;
import com.evnelor.telnet.TaskParams;

class LoginTask extends AndroidTelnetClient {
  final ChatActivity activity;
  final String username;
  final String password;
  final BiCallback<String> callback;
  LoginTask(ChatActivity activity, PttClient client, Context context, String username, String password, BiCallback<String> callback) {
    super(client, context);
    this.activity = activity;
    this.username = username;
    this.password = password;
    this.callback = callback;
  }
  @Override
  protected void doWork(Object ctx, TaskParams result) {
    client.connect(1, 443, false);
    // A null return means the login succeeded; any other value is the error text that
    // LoginResultCallback later shows in a dialog.
    String error = client.login(1, username, password, new Holder<Boolean>(false), null);
    // The connection is closed straight after the check, so it is always closed whether the login
    // passed or failed.
    client.close(true);
    result.result = error;
  }

  @Override
  protected void onWorkDone(Object ctx, TaskOutcome outcome) {
    activity.hideMessage();
    String errorMessage = (String) outcome.result;
    if (errorMessage == null) {
      activity.rememberMe = client.ctrlKeepAlive;
      activity.lastPttAccount = username;
    }
    callback.accept(activity, errorMessage);
  }
}
