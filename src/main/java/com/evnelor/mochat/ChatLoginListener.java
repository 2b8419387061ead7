/*
 * Takes channel-list results, which can arrive off the UI thread, and hands each outcome to the
 * login activity's UI thread: channels go through UserListUpdater and error text goes through
 * ErrorMessageRunnable.
 */
package com.evnelor.mochat;

import com.evnelor.mochat.core.ChannelListCallback;

class ChatLoginListener implements ChannelListCallback {
  final ChatLoginActivity activity;
  ChatLoginListener(ChatLoginActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onChannels(String[] channels) {
    activity.runOnUiThread(new UserListUpdater(this, channels));
  }

  @Override
  public void onError(String message) {
    activity.runOnUiThread(new ErrorMessageRunnable(this, message));
  }
}
