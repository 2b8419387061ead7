/*
 * Runnable that writes a debug log line and then makes the chat activity leave the chat.
 */
package com.evnelor.mochat;

import com.evnelor.log.Logger;

class DisconnectRunnable implements Runnable {
  final ChatActivity activity;
  DisconnectRunnable(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    Logger.debug("ChatActivity", "Disconnect chat client...");
    activity.leaveChat();
  }
}
