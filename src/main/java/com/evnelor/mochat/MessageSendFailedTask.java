/*
 * Marks a message that could not be sent. It logs the message, clears pending, sets hidden, writes
 * the change to the store and redraws the chat view so the new flags show.
 */
package com.evnelor.mochat;

import com.evnelor.log.Logger;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageStore;

/**
 * 處理無法發送訊息背景工作。
 */
class MessageSendFailedTask implements Runnable {

    final TalkActivity activity;
    final TalkMessage message;
    final MessageStore store;

    MessageSendFailedTask(TalkActivity activity, TalkMessage message, MessageStore store) {
        this.activity = activity;
        this.message = message;
        this.store = store;
    }

    @Override
    public void run() {
        Logger.warn("ChatActivity", "Message sent failed: " + message.toString());
        message.pending = false;
        message.hidden = true;
        store.updateMessage(message);
        this.activity.chatView.refresh();
    }
}
