package com.evnelor.mochat;

/**
 * 顯示訊息背景工人。
 */
class ChatMessageTask implements Runnable {

    final ChatActivity activity;
    final String text;
    final int mode;
    final boolean silent;

    /**
     * 初始化顯示訊息背景工人。
     * @param whisperActivity 顯示對話介面。
     * @param text 顯示文字。
     * @param mode 訊息顯示模式。
     * @param silent 是否保持沈寂。
     */
    ChatMessageTask(ChatActivity whisperActivity, String text, int mode, boolean silent) {
        this.activity = whisperActivity;
        this.text = text;
        this.mode = mode;
        this.silent = silent;
    }

    /**
     * 顯示聊天訊息。
     */
    @Override
    public void run() {
        // Passes text, mode and silent unchanged. OnlineCountNotifier makes the same call with
        // mode 0.
        activity.showNotice(this.text, this.mode, this.silent);
    }
}
