package com.evnelor.mochat;

/**
 * 顯示訊息背景工人。
 */
class ChatMessageTask implements Runnable {

    final ChatActivity activity;
    final String text;
    final int seconds;
    final boolean important;

    /**
     * 初始化顯示訊息背景工人。
     * @param activity 顯示對話介面。
     * @param text 顯示文字。
     * @param seconds 訊息顯示秒數。
     * @param important 是否蓋過目前的訊息。
     */
    ChatMessageTask(ChatActivity activity, String text, int seconds, boolean important) {
        this.activity = activity;
        this.text = text;
        this.seconds = seconds;
        this.important = important;
    }

    /**
     * 顯示聊天訊息。
     */
    @Override
    public void run() {
        // Passes text, seconds and important unchanged. OnlineCountNotifier makes the same call with
        // 0 seconds.
        activity.showNotice(this.text, this.seconds, this.important);
    }
}
