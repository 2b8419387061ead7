/*
 * Dialog listener bound to one gender value. Only the positive button sends that value through the
 * chat client; every other button does nothing.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

class OptionClickListener implements DialogInterface.OnClickListener {
  final ChatActivity activity;
  final int option;
  OptionClickListener(ChatActivity activity, int optionValue) {
    this.activity = activity;
    this.option = optionValue;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      activity.chatClient.setGender(option);
    }
  }
}
