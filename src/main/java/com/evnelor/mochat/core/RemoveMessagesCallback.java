/*
 * Wakes a removeMessages caller that is waiting on the reset event when the server acks "remove
 * messages", whatever the ack contains.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.AutoResetEvent;

import org.json.JSONArray;

class RemoveMessagesCallback implements AckCallback
{
    final TalkClient client;
    final AutoResetEvent latch;

    RemoveMessagesCallback(TalkClient client, AutoResetEvent latch) {
        this.client = client;
        this.latch = latch;
    }

    @Override
    public void onAck(JSONArray args) {
        latch.set();
    }
}
