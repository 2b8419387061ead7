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
    public void accept(Object userToken, String name) {
        // Redraws only when the name changed. name must be non-null.
        if (!name.equals(this.connection.activity.chatView.getOwner().photoUrl)) {
            this.connection.activity.chatView.getOwner().photoUrl = name;
            this.connection.activity.chatView.refresh();
        }
    }
}
