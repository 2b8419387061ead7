package com.evnelor.mochat;

import com.evnelor.mochat.core.ChatUserDetails;
import com.evnelor.mochat.core.TextMessageListener;

/**
 * 訊息通知者。
 */
class ChatMessageCallback implements TextMessageListener {

    /**
     * 背景之聊天對話。
     */
    final ChatActivity activity;

    /**
     * 初始化通知者。
     * @param activity 聊天對話視窗。
     */
    ChatMessageCallback(ChatActivity activity) {
        this.activity = activity;
    }

    /**
     * Each message gets its own ChatUiTask holding the received details.
     */
    @Override
    public void onUserInfo(ChatUserDetails message) {
        // We're going to render the message in the UI thread
        // so we need to call runOnUiThread here.
        activity.runOnUiThread(new ChatUiTask(ChatMessageCallback.this, message));
    }
}
