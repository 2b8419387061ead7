package com.evnelor.mochat;

import com.evnelor.log.BiCallback;

/**
 * Updates the chat target's photo URL when the photo loader reports one.
 */
class TargetNameCallback implements BiCallback<String> {

    final TalkServiceConnection connection;

    TargetNameCallback(TalkServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void accept(Object userToken, String url) {
        // Redraws only when the URL changed. url must be non-null.
        if (!url.equals(this.connection.activity.chatView.getTarget().photoUrl)) {
            this.connection.activity.chatView.getTarget().photoUrl = url;
            this.connection.activity.chatView.refresh();
        }
    }
}
