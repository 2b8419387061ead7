/*
 * Closes the chat activity when any button of the error dialog is pressed; the button index is
 * ignored.
 */
package com.evnelor.mochat;

import android.content.DialogInterface;

/**
 * 錯誤視窗按鈕事件偵聽器。
 */
class ChatErrorDialogListener implements DialogInterface.OnClickListener {

    final ChatErrorTask parent;

    ChatErrorDialogListener(ChatErrorTask parent) {
        this.parent = parent;
    }

    /**
     * 點下關閉視窗。
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.parent.activity.finish();
    }
}
