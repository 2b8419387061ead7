/*
 * Callback that ChatUserListView calls with the user tapped in its list.
 */
package com.evnelor.mochat.core;

public interface UserSelectListener {
  void onUserSelected(ChannelInfo user);
}
