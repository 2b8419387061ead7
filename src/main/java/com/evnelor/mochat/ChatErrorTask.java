package com.evnelor.mochat;

import com.evnelor.log.DialogHelper;

/**
 * 錯誤對話框背景工人。
 */
class ChatErrorTask implements Runnable {

    final String target;
    final ChatActivity activity;

    ChatErrorTask(ChatActivity activity, String target) {
        this.activity = activity;
        this.target = target;
    }

    /**
     * 中斷連線並顯示錯誤訊息。
     */
    @Override
    public void run() {
        // Disconnects before the dialog. Dialog exceptions are ignored, leaving the activity open
        // but disconnected.
        this.activity.chatClient.disconnect();
        try {
            DialogHelper.showDialog(
                    this.activity,
                    target, "唉呀！",
                    1,
                    new ChatErrorDialogListener(this));
        } catch (Exception ignored) {
        }
    }
}
