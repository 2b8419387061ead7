package com.evnelor.mochat.core;

import org.json.JSONArray;

/**
 * Marks the topic as read in the store once the server acks.
 */
class MarkAsReadCallback implements AckCallback
{
    final TalkClient client;
    final String topic;
    final String[] ids;

    MarkAsReadCallback(TalkClient client, String topic, String[] ids) {
        this.client = client;
        this.topic = topic;
        this.ids = ids;
    }

    @Override
    public void onAck(JSONArray args) {
        // Only the first id is passed; ids is never empty because markAsRead returns early on
        // empty.
        client.store.markAsRead(topic, ids[0]);
    }
}
