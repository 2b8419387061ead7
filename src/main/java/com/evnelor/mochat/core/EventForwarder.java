/*
 * Relays a subscribed socket event to the connection listener with no ack. The event's arguments
 * are packed, in order, into one JSON array.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;

class EventForwarder implements com.github.nkzawa.emitter.Emitter.Listener
{
    final SocketClient socket;
    final String event;

    EventForwarder(SocketClient socket, String event) {
        this.socket = socket;
        this.event = event;
    }

    @Override
    public void call(Object... objects) {
        JSONArray arr = new JSONArray();
        for (Object obj : objects) { arr.put(obj); }
        socket.listener.emit(event, arr, null);
    }
}
