/*
 * Disconnects the chat client, then shows the message in an error dialog whose button closes the
 * activity. Failures while showing the dialog are swallowed, so the client stays disconnected even
 * if no dialog appears.
 */
package com.evnelor.mochat;

import com.evnelor.log.DialogHelper;

/**
 * 錯誤對話框背景工人。
 */
class ChatErrorTask implements Runnable {

    final String message;
    final ChatActivity activity;

    ChatErrorTask(ChatActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * 中斷連線並顯示錯誤訊息。
     */
    @Override
    public void run() {
        this.activity.chatClient.disconnect();
        try {
            DialogHelper.showDialog(
                    this.activity,
                    message, "唉呀！",
                    1,
                    new ChatErrorDialogListener(this));
        } catch (Exception ignored) {
        }
    }
}
