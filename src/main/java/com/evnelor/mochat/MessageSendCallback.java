package com.evnelor.mochat;

import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageCallback;

/**
 * 訊息發送成功通知服務。
 */
class MessageSendCallback implements MessageCallback {

    /**
     * 繫結視窗。
     */
    final TalkActivity activity;

    /**
     * 逾時背景工作
     */
    final Runnable timeout;
    /**
     * 要發送的訊息。
     */
    final TalkMessage message;

    MessageSendCallback(TalkActivity activity, Runnable timeout, TalkMessage message) {
        this.activity = activity;
        this.timeout = timeout;
        this.message = message;
    }

    @Override
    public void onResult(String err, TalkMessage sent) {
        // Removes the timeout runnable so it cannot fire after a result has arrived.
        activity.handler.removeCallbacks(this.timeout);
        // A failed send is marked at once on the main thread, as the timeout would mark it.
        if (err != null || sent == null) {
            activity.handler.post(this.timeout);
            return;
        }
        // The local message is deleted from the store and replaced in the view by the message
        // returned with the result.
        activity.getClient().getStore().deleteMessage(this.message);
        activity.chatView.replaceMessage(this.message, sent);
    }
}
