/*
 * Runs on the store thread: it saves a message, always sends its receipt, and notifies the
 * listener on the client's handler only if the store reports it saved.
 */
package com.evnelor.mochat.core;

class ReceiveMessageRunnable implements Runnable
{
    final TalkClient client;
    final TalkMessage message;

    ReceiveMessageRunnable(TalkClient client, TalkMessage message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        boolean saved = false;
        // Messages from blocked peers are not stored and not announced, but they still get a
        // receipt.
        if (message.outgoing || !client.getBlockList().isBlocked(message.peer)) {
            saved = client.store.saveMessage(message);
        }
        client.sendReceipt(message);
        if (saved) { client.handler.post(new NotifyStoreRunnable(this)); }
    }
}
