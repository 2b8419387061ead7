/*
 * Carries user details from ChatMessageCallback to the UI thread, where run passes them to the
 * activity's showUserInfo.
 */
package com.evnelor.mochat;

import com.evnelor.mochat.core.ChatUserDetails;

/**
 * 在畫面線程顯示使用者資料之背景工人
 */
class ChatUiTask implements Runnable {

    final ChatMessageCallback listener;
    final ChatUserDetails message;

    ChatUiTask(ChatMessageCallback listener, ChatUserDetails message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run() {
        this.listener.activity.showUserInfo(this.message);
    }
}
