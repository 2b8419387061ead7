/*
 * Adds the given text to the chat activity as a system message under the fixed sender label "系統",
 * and changes nothing else.
 */
package com.evnelor.mochat;

/**
 * 顯示系統訊息背景工人。
 */
class SystemMessageTask implements Runnable {

    final String message;
    final ChatActivity activity;

    /**
     * 建立實體物件。
     * @param activity 顯示訊息介面。
     * @param message 訊息內容。
     */
    SystemMessageTask(ChatActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    /**
     * 顯示系統訊息。
     */
    @Override
    public void run() {
        this.activity.addSystemMessage("系統", this.message);
    }
}
