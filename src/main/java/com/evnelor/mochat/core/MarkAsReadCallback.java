package com.evnelor.mochat.core;

import org.json.JSONArray;

/**
 * Marks the messages from peer as read in the store once the server acks.
 */
class MarkAsReadCallback implements AckCallback
{
    final TalkClient client;
    final String peer;
    final String[] ids;

    MarkAsReadCallback(TalkClient client, String peer, String[] ids) {
        this.client = client;
        this.peer = peer;
        this.ids = ids;
    }

    @Override
    public void onAck(JSONArray args) {
        // Only the first id is passed; ids is never empty because markAsRead returns early on
        // empty.
        client.store.markAsRead(peer, ids[0]);
    }
}
