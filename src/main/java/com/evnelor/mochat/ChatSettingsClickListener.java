/*
 * On click, flips the settings checkbox and saves its new checked state as the WebSocket
 * preference. It then shows a dialog telling the user the setting applies only after rejoining the
 * chat room.
 */
package com.evnelor.mochat;

import android.view.View;

import com.evnelor.log.DialogHelper;

class ChatSettingsClickListener implements android.view.View.OnClickListener {
  final ChatSettingsActivity activity;

  ChatSettingsClickListener(ChatSettingsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    this.activity.chatSettings.toggle();
    this.activity.settings.setUseWebSocket(this.activity.chatSettings.isChecked());
    DialogHelper.showDialog(this.activity, "請重新進入聊天室以套用新設定", "啊哈！", DialogHelper.OK);
  }
}
