/*
 * Sends the messages that TalkClient queued while logged out. It drains the queue front first,
 * through the normal send path, once the session has started.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class FlushQueueRunnable implements Runnable
{
    final TalkClient client;

    FlushQueueRunnable(TalkClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The count is read before draining, so the log shows how many were waiting at the start.
        int count = client.pendingMessages.size();
        Logger.debug("MoTalkClient", "Send " + count + " queued messages");

        while (!client.pendingMessages.isEmpty()) {
            QueuedMessage qm = client.pendingMessages.remove();
            client.sendQueued(qm);
        }
    }
}
