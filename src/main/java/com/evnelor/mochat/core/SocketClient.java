/*
 * Wraps a Socket.IO connection: open builds and connects the socket and registers lifecycle
 * listeners that report to a ConnectionListener. Registered listeners are tracked in a map that
 * holds one entry per event name. While queueing is set, emits are stored in outgoingQueue and
 * replayed by flushPending; otherwise they go straight to the socket, with acks wrapped in
 * EventCallback. subscribe forwards server events to the listener through EventForwarder, and
 * disconnect closes the socket and drops anything still queued.
 */
package com.evnelor.mochat.core;

import android.os.Handler;

import com.evnelor.log.Logger;

import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SocketClient
{
    /**
     * Receives lifecycle callbacks and forwarded events; connectSocket sets it before any socket
     * listener is attached.
     */
    ConnectionListener listener;
    /**
     * Emits held while queueing, kept in FIFO order; flushPending drains it and disconnect clears
     * it.
     */
    ArrayDeque<PendingEmit> outgoingQueue = new ArrayDeque<PendingEmit>();

    private com.github.nkzawa.socketio.client.Socket socket;
    public com.github.nkzawa.socketio.client.Socket getSocket() {
        return socket;
    }

    boolean connected;
    /**
     * Set in connectSocket before connecting; while true, sendRaw stores emits instead of sending
     * them.
     */
    boolean queueing;

    /**
     * Static, so every SocketClient instance shares this map, and it holds at most one listener
     * per event name.
     */
    public static HashMap<String, com.github.nkzawa.emitter.Emitter.Listener> listeners = new HashMap<String, com.github.nkzawa.emitter.Emitter.Listener>();
    HashMap<String, String> headers = new HashMap<String, String>();

    private SSLContext sslContext;

    public static SocketClient open(String url, boolean useWebSocket, ConnectionListener listener) throws URISyntaxException {
        SocketClient socket = new SocketClient();
        socket.connectSocket(url, useWebSocket, listener);
        return socket;
    }
    private void connectSocket(String url, boolean useWebSocket, ConnectionListener listener) throws URISyntaxException {
        Logger.debug("SocketIO", "Connecting...");

        this.listener = listener;

        com.github.nkzawa.socketio.client.IO.Options opts = new com.github.nkzawa.socketio.client.IO.Options();
        // forceNew makes IO.socket create a new Manager rather than reuse a cached one for the
        // same URL.
        opts.forceNew = true;
        if (useWebSocket) {
            Logger.debug("SocketIO", "Use WebSocket transport");
            opts.transports = new String[]{ "websocket", "polling" };
        } else {
            Logger.debug("SocketIO", "Use Polling transport");
            opts.transports = new String[] { "polling" };
        }
        // Reconnects up to 10 times, with a delay starting at 2 s and capped at 30 s; each connect
        // attempt times out after 20 s.
        opts.reconnection = true;
        opts.reconnectionAttempts = 10;
        opts.reconnectionDelay = 2000;
        opts.reconnectionDelayMax = 30000;
        opts.timeout = 20000;

        // The TLS context is built once per instance and installed as the library-wide default;
        // init with nulls uses the platform's default key and trust managers.
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                com.github.nkzawa.socketio.client.IO.setDefaultSSLContext(sslContext);
            } catch (Exception err) {}
        }

        socket = com.github.nkzawa.socketio.client.IO.socket(url, opts);
        // Posting defers onConnect until after this method returns, by which time the lifecycle
        // listeners below are attached.
        if (socket.connected()) {
            Logger.debug("SocketIO", "Already connected");
            new Handler().post(new ConnectedRunnable(this));
        }

        addListener("connect", new ConnectListener(this));
        addListener("connect_timeout", new ConnectTimeoutListener(this));
        addListener("disconnect", new DisconnectListener(this));
        addListener("error", new ErrorListener(this));
        addListener("reconnecting", new ReconnectingListener(this));
        addListener("reconnect", new ReconnectedListener(this));
        addListener("reconnect_failed", new ReconnectFailedListener(this));

        // The Manager emits transport for each transport its engine creates, so HeadersListener
        // sees each one before it opens.
        socket.io().on("transport", new HeadersListener(this));

        // Queueing starts before connect, so emits made during the handshake wait for flushPending
        // instead of racing the connection.
        queueing = true;
        this.listener.onConnecting();
        socket.connect();
    }

    /**
     * Replaces any earlier listener for the event: the old one is detached from the socket and
     * dropped from the map before the new one is added, so only one tracked listener per event is
     * attached.
     */
    public void addListener(String event, com.github.nkzawa.emitter.Emitter.Listener listener) {
        if (listeners.containsKey(event)) {
            socket.off(event, listeners.get(event));
            listeners.remove(event);
        }
        listeners.put(event, listener);
        socket.on(event, listener);
    }

    /**
     * Same replacement as addListener, but the socket fires the listener at most once; its map
     * entry stays until the next registration for that event.
     */
    public void addOnceListener(String event, com.github.nkzawa.emitter.Emitter.Listener listener) {
        if (listeners.containsKey(event)) {
            socket.off(event, listeners.get(event));
            listeners.remove(event);
        }
        listeners.put(event, listener);
        socket.once(event, listener);
    }

    public void disconnect() {
        socket.disconnect();
        // Queued emits are discarded, not sent, when disconnecting.
        outgoingQueue.clear();
    }

    public void subscribe(String event) {
        // off(event) removes every handler for the event, including ones added through
        // addListener, and leaves the listeners map unchanged.
        socket.off(event);
        socket.on(event, new EventForwarder(this, event));
    }

    public ArrayDeque<PendingEmit> getOutgoingQueue() { return outgoingQueue; }

    public void emit(String event) {
        // The null object is still sent as the single argument, so emit("active") sends one null
        // argument.
        emit(event, (JSONObject)null);
    }

    public void emit(String event, JSONObject obj)  {
        emit(event, obj, null);
    }

    public void emit(String event, JSONObject obj, AckCallback callback) {
        sendRaw(event, new Object[] { obj }, callback);
    }

    public void emit(PendingEmit pending) {
        sendRaw(pending.event, pending.args, pending.callback);
    }

    /**
     * Routing depends only on queueing: while it is set, nothing reaches the socket and the ack is
     * kept with the entry; otherwise a non-null callback is wrapped in EventCallback.
     */
    public void sendRaw(String event, Object[] args, AckCallback callback) {
        if (queueing) {
            PendingEmit emit = new PendingEmit();
            emit.event = event;
            emit.args = args;
            emit.callback = callback;
            outgoingQueue.add(emit);
        } else {
            socket.emit(event, args, callback == null ? null : new EventCallback(this, callback));
        }
    }

    public void flushPending() {
        flushQueue(outgoingQueue);
    }
    /**
     * Entries leave the queue front first and each is routed through sendRaw again, so the
     * queueing check applies to them as well.
     */
    public void flushQueue(ArrayDeque<PendingEmit> queue) {
        Logger.debug("SocketIO", "Process " + queue.size() + " queued messages");

        while (queue.size() > 0) {
            emit(queue.remove());
        }
    }
}
