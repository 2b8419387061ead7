/*
 * Holds a socket event with its arguments and ack so that TalkClient.emit can run it later, after
 * posting it to the client's handler when called off the main looper.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;

class DispatchEventRunnable implements Runnable
{
    final TalkClient client;

    final String event;
    final JSONArray args;
    final com.github.nkzawa.socketio.client.Ack callback;

    DispatchEventRunnable(TalkClient client, String event, JSONArray args, com.github.nkzawa.socketio.client.Ack callback) {
        this.client = client;
        this.event = event;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public void run() {
        client.emit(event, args, callback);
    }
}
