/*
 * Runnable that clears the chat activity's noticeActive flag when it runs.
 */
package com.evnelor.mochat;

class ResetFlagRunnable implements Runnable {
  final ChatActivity activity;
  ResetFlagRunnable(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.noticeActive = false;
  }
}
