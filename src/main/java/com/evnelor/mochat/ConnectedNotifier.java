/*
 * Runnable that shows the chat activity's connecting status message when it runs.
 */
package com.evnelor.mochat;

class ConnectedNotifier implements Runnable {
  final ChatActivity activity;
  ConnectedNotifier(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.showMessage("連接到聊天室...");
  }
}
