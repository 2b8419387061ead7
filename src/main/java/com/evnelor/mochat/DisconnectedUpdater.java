/*
 * After a disconnect, hides the status message. Unless the activity is deliberately leaving, it
 * also posts a system announcement that the connection dropped and disables message input and the
 * send button.
 */
package com.evnelor.mochat;

import com.evnelor.mochat.core.MessageType;

class DisconnectedUpdater implements Runnable {
  final ChatActivity activity;
  DisconnectedUpdater(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.hideMessage();
    if (!activity.leaving) {
      activity.chatView.addMessage("系統",  null, "連線已中斷", MessageType.MessageType_Announcement);
      activity.messageInput.setEnabled(false);
      activity.okButton.setEnabled(false);
    }
  }
}
