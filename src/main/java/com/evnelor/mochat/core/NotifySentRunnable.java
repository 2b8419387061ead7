/*
 * Delivers a successful send result to the sender's MessageCallback; SendMessageCallback posts it
 * to the main-looper handler.
 */
package com.evnelor.mochat.core;

class NotifySentRunnable implements Runnable
{
    final SendMessageCallback parent;
    final TalkMessage message;

    NotifySentRunnable(SendMessageCallback parent, TalkMessage message) {
        this.parent = parent;
        this.message = message;
    }

    @Override
    public void run() {
        parent.callback.onResult(null, message);
    }
}
