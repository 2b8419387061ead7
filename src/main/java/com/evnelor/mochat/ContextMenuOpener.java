/*
 * Dialog button handler that opens the activity's context menu, anchored on its gender setting
 * view, for any button pressed.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

class ContextMenuOpener implements DialogInterface.OnClickListener {
  final ChatActivity activity;
  ContextMenuOpener(ChatActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.openContextMenu(activity.genderSettingView);
  }
}
