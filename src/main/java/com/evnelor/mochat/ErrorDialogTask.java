/*
 * Disconnects the talk client before showing the error message in a dialog whose button closes the
 * activity. Any exception from showing the dialog is swallowed, and the client stays disconnected.
 */
package com.evnelor.mochat;

import com.evnelor.log.DialogHelper;

/**
 * 錯誤對話框背景工人。
 */
class ErrorDialogTask implements Runnable {

    final TalkActivity activity;
    final String message;

    ErrorDialogTask(TalkActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        this.activity.getClient().disconnect();
        try {
            DialogHelper.showDialog(
                    activity, message, "唉呀！",
                    1,
                    new ErrorDialogClickListener(this));
        } catch (Exception ignored) {
        }
    }
}
