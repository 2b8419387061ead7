/*
 * Receives the signed-in user's photo URL from the photo loader. If it differs from the URL shown,
 * it stores it on the chat view's owner and redraws. The token argument is ignored.
 */
package com.evnelor.mochat;

import com.evnelor.log.BiCallback;

/**
 * 擁有者頭像通知。
 */
class OwnerNameCallback implements BiCallback<String> {

    final TalkServiceConnection connection;

    OwnerNameCallback(TalkServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void accept(Object userToken, String url) {
        // Redraws only when the URL changed. url must be non-null.
        if (!url.equals(this.connection.activity.chatView.getOwner().photoUrl)) {
            this.connection.activity.chatView.getOwner().photoUrl = url;
            this.connection.activity.chatView.refresh();
        }
    }
}
