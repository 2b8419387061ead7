package com.evnelor.mochat;

class UserListUpdater implements Runnable {
  final ChatLoginListener listener;
  final String[] users;
  UserListUpdater(ChatLoginListener listener, String[] users) {
    this.listener = listener;
    this.users = users;
  }

  @Override
  public void run() {
    listener.activity.onChannelsLoaded(users);
  }
}
