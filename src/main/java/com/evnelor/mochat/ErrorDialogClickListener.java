/*
 * Closes the talk activity when any button of the error dialog is pressed, whatever button index
 * arrives.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

/**
 * 錯誤對話框按鈕監聽器。
 */
class ErrorDialogClickListener implements DialogInterface.OnClickListener {

    final ErrorDialogTask task;

    ErrorDialogClickListener(ErrorDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.task.activity.finish();
    }
}
