/*
 * Runnable that delivers a fetched channel array to the login activity's onChannelsLoaded when it
 * runs.
 */
package com.evnelor.mochat;

class UserListUpdater implements Runnable {
  final ChatLoginListener listener;
  final String[] channels;
  UserListUpdater(ChatLoginListener listener, String[] channels) {
    this.listener = listener;
    this.channels = channels;
  }

  @Override
  public void run() {
    listener.activity.onChannelsLoaded(channels);
  }
}
