package com.evnelor.mochat.core;

import android.os.Handler;

import com.evnelor.log.Logger;

import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Wraps the socket, keeps one listener per event name and holds outgoing emits while queueing is
 * set.
 */
public class SocketClient
{
    ConnectionListener listener;
    ArrayDeque<PendingEmit> outgoingQueue = new ArrayDeque<PendingEmit>();

    private com.b.a.g.a.ad socket;
    public com.b.a.g.a.ad getSocket() {
        return socket;
    }

    boolean connected;
    boolean queueing;

    /**
     * Static, so the one-listener-per-event rule is shared by every SocketClient.
     */
    public static HashMap<String, com.b.a.b.b> listeners = new HashMap<String, com.b.a.b.b>();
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

        com.b.a.g.a.d opts = new com.b.a.g.a.d();
        opts.p = true;
        if (useWebSocket) {
            Logger.debug("SocketIO", "Use WebSocket transport");
            opts.a = new String[]{ "websocket", "polling" };
        } else {
            Logger.debug("SocketIO", "Use Polling transport");
            opts.a = new String[] { "polling" };
        }
        opts.r = true;
        opts.s = 10;
        opts.t = 2000;
        opts.u = 30000;
        opts.w = 20000;

        if (sslContext == null) {
            try {
                // TLS context with the platform's default key and trust managers; any failure is
                // ignored and the connection is still attempted.
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                com.b.a.g.a.b.a(sslContext);
            } catch (Exception err) {}
        }

        socket = com.b.a.g.a.b.a(url, opts);
        if (socket.b()) {
            Logger.debug("SocketIO", "Already connected");
            // new Handler() uses the current thread's looper, so this method must run on a thread
            // that has one.
            new Handler().post(new ConnectedRunnable(this));
        }

        addListener("connect", new ConnectListener(this));
        addListener("connect_timeout", new ConnectTimeoutListener(this));
        addListener("disconnect", new DisconnectListener(this));
        addListener("error", new ErrorListener(this));
        addListener("reconnecting", new ReconnectingListener(this));
        addListener("reconnect", new ReconnectedListener(this));
        addListener("reconnect_failed", new ReconnectFailedListener(this));

        socket.h().a("transport", new HeadersListener(this));

        // Set before the socket starts so emits made during connection are queued, not sent.
        queueing = true;
        this.listener.onConnectError();
        socket.e();
    }

    public void addListener(String event, com.b.a.b.b listener) {
        // Adding a listener for an event replaces the earlier one and unregisters it from the
        // socket.
        if (listeners.containsKey(event)) {
            socket.c(event, listeners.get(event));
            listeners.remove(event);
        }
        listeners.put(event, listener);
        socket.a(event, listener);
    }

    public void addOnceListener(String event, com.b.a.b.b listener) {
        if (listeners.containsKey(event)) {
            socket.c(event, listeners.get(event));
            listeners.remove(event);
        }
        listeners.put(event, listener);
        socket.b(event, listener);
    }

    public void disconnect() {
        socket.g();
        // Queued emits are dropped on disconnect and are never sent.
        outgoingQueue.clear();
    }

    public void subscribe(String event) {
        socket.a(event);
        socket.a(event, new EventForwarder(this, event));
    }

    public ArrayDeque<PendingEmit> getOutgoingQueue() { return outgoingQueue; }

    public void emit(String event) {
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

    public void sendRaw(String event, Object[] args, AckCallback callback) {
        // While queueing, emits are stored with their callbacks in FIFO order.
        if (queueing) {
            PendingEmit emit = new PendingEmit();
            emit.event = event;
            emit.args = args;
            emit.callback = callback;
            outgoingQueue.add(emit);
        } else {
            // The ack callback is only wrapped when one is given.
            socket.a(event, args, callback == null ? null : new EventCallback(this, callback));
        }
    }

    public void flushPending() {
        flushQueue(outgoingQueue);
    }
    public void flushQueue(ArrayDeque<PendingEmit> queue) {
        Logger.debug("SocketIO", "Process " + queue.size() + " queued messages");

        // Drains in FIFO order through emit, which applies the queueing check again.
        while (queue.size() > 0) {
            emit(queue.remove());
        }
    }
}
