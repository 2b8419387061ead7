package com.evnelor.mochat;

import com.evnelor.log.BiCallback;

/**
 * Updates the chat target's description when the photo loader reports a name.
 */
class TargetNameCallback implements BiCallback<String> {

    final TalkServiceConnection connection;

    TargetNameCallback(TalkServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void accept(Object userToken, String name) {
        // Redraws only when the name changed. name must be non-null.
        if (!name.equals(this.connection.activity.chatView.getTarget().photoUrl)) {
            this.connection.activity.chatView.getTarget().photoUrl = name;
            this.connection.activity.chatView.refresh();
        }
    }
}
