/*
 * Flips the notification checkbox on each click, then saves its checked state. The toggle comes
 * first, so isChecked reads the new value.
 */
package com.evnelor.mochat;

import android.view.View;

/**
 * 設定切換偵聽者。
 */
class SettingsToggleListener implements View.OnClickListener {

    final TalkSettingsActivity activity;

    SettingsToggleListener(TalkSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.notificationCheckBox.toggle();
        this.activity.settings.setMoTalkNotificationEnabled(
                this.activity.notificationCheckBox.isChecked());
    }
}
