package com.evnelor.mochat.core;

/**
 * Reports a successful send; a null error means success.
 */
class NotifySentRunnable implements Runnable
{
    final SendMessageCallback parent;
    final Message2 message;

    NotifySentRunnable(SendMessageCallback parent, Message2 message) {
        this.parent = parent;
        this.message = message;
    }

    @Override
    public void run() {
        parent.callback.onResult(null, message);
    }
}
