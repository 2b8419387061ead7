/*
 * Runs a user's chat session over SocketClient. connect first obtains a session token by login
 * when none is stored, then opens the socket. onConnect then sends the token, the authenticated
 * event starts beginTalk, and its ack starts the session. Starting the session creates a store
 * thread, flushes queued socket emits, requests unread messages and drains messages queued while
 * logged out. Incoming message events are parsed, saved on the store thread and answered with
 * receipts. A disconnect during authentication discards the token and posts a relogin.
 */
package com.evnelor.mochat.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.evnelor.app.MoApplication;
import com.evnelor.app.SettingsStore;
import com.evnelor.log.AutoResetEvent;
import com.evnelor.log.BiCallback;
import com.evnelor.log.Logger;
import com.evnelor.mochat.BlockList;
import com.evnelor.mochat.ChatPreferences;

import java.util.ArrayDeque;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkClient extends ChatClientBase
{
    /**
     * Messages sent while not logged in; FlushQueueRunnable drains them in order after
     * startSession.
     */
    ArrayDeque<QueuedMessage> pendingMessages = new ArrayDeque<QueuedMessage>();

    /**
     * Bound to the main looper; relogins, queue flushes and send notifications are posted here.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs ReceiveMessageRunnable off the main thread. startSession creates it and stopHandler
     * sets it to null, so handleIncoming needs a started session.
     */
    Handler storeHandler;
    HandlerThread handlerThread;

    MessageStore store;
    /**
     * When false, startSession asks the server for unread messages.
     */
    boolean unreadLoaded;
    /**
     * While true, connect returns at once.
     */
    boolean suspended;

    String sessionToken;
    /**
     * True from the authenticate emit until the authenticated event; a disconnect in between is
     * treated as a rejected token.
     */
    boolean authenticating;
    /**
     * Adds active:true to the next begin request; BeginTalkCallback clears it when begin succeeds.
     */
    boolean active;

    BlockList blockList;
    public BlockList getBlockList() {
        return blockList;
    }

    public MessageStore getStore() { return store; }

    public ChatUserListener getListener() {
        return (ChatUserListener)listener;
    }

    public String getSessionToken() { return sessionToken; }
    public void setActive(boolean active) { this.active = active; }

    public TalkClient(ChatUserListener listener) {
        super(listener);
    }

    @Override
    public void setUsername(String value) {
        super.setUsername(value);
        // Changing the username switches to that user's message store and stored session token,
        // which may be null and then forces a login on connect.
        this.store = new MessageStore(MoApplication.getInstance().getApplicationContext(), 1, getUsername());
        this.sessionToken = ChatPreferences.getInstance().getSessionKey(2, value);
    }

    @Override
    protected String getBaseUrl() {
        return getServiceUrl();
    }
    public static String getServiceUrl() {
        return "https://chat-service.example";
    }

    public MoTalkApi createApi() {
        MoTalkApi api = new MoTalkApi(getBaseUrl());
        api.setToken(getSessionToken());
        api.setClientInfo(getMode(), getUsername(), getPassword());
        return api;
    }

    @Override
    protected void sendConfig() {
        // Do nothing
    }

    @Override
    public void connect() {
        // While suspended, connect neither logs in nor opens the socket.
        if (suspended) { return; }

        // Without a token, login runs first, and LoginCallback calls connect again once the token
        // is stored.
        if (sessionToken == null) {
            MoTalkApi api = new MoTalkApi(getBaseUrl());
            api.requestLogin(getMode(), getUsername(), getPassword(), new LoginCallback(this));
        } else {
            // A fresh block list is built for each connection, with an API that carries the
            // current token.
            this.blockList = new BlockList(createApi());
            super.connect();
        }
    }

    @Override
    public synchronized void onConnect() {
        super.onConnect();
        authenticate();
    }

    private void authenticate() {
        try {
            // Set before the emit so that a disconnect arriving before the authenticated event
            // triggers a relogin with a new token.
            authenticating = true;
            Logger.debug("MoTalkClient", "Authenticate '" + getUsername() + "' with session token");
            JSONObject body = new JSONObject();
            body.put("token", sessionToken);
            // Registered before emitting so the reply cannot arrive unheard; this replaces any
            // earlier authenticated listener.
            socket.addOnceListener("authenticated", new AuthenticatedListener(this));
            socket.emit("authenticate", body);
        } catch (JSONException err) {
            // A failure to build the body is treated as a failed login with no error text.
            onLoginFailed(null);
        }
    }

    final void beginTalk() {
        Logger.debug("MoTalkClient", "Begin talk for '" + getUsername() + "'...");
        // Subscribing replaces any earlier handlers for these events with forwarders to the
        // connection listener.
        socket.subscribe("message");
        socket.subscribe("query message");
        JSONObject body = new JSONObject();
        try {
            // The key is omitted rather than sent as false when the client is not active.
            if (active) { body.put("active", true); }
            body.put("appId", ChatPreferences.getInstance().getAppId());
            body.put("platform", "gcm");
            body.put("pushId", SettingsStore.getInstance().getGcmId());
        } catch (Exception err) {
            // If the body cannot be built, begin is never sent and the session does not start.
            return;
        }
        socket.emit("begin", body, new BeginTalkCallback(this));
    }

    public void sendActive() {
        socket.emit("active");
    }

    @Override
    protected void startSession() {
        Logger.debug("MoTalkClient", "Begin talk for '" + getUsername() + "'");
        blockList.saveAsync(null);

        // A new store thread is started for each session; stopHandler ends it on disconnect.
        handlerThread = new HandlerThread("MoTalk Store Handler Thread");
        handlerThread.start();
        storeHandler = new Handler(handlerThread.getLooper());
        // Socket emits held since connect are flushed before the unread request is issued.
        socket.flushPending();
        if (!unreadLoaded) { fetchUnread(); }
        super.startSession();
        // Posted to the main looper so queued messages are sent only after this method, including
        // the base startSession, has finished.
        mainHandler.post(new FlushQueueRunnable(this));
    }

    @Override
    public void onDisconnect(Exception err) {
        super.onDisconnect(err);
        // The store thread is stopped on every disconnect, and its pending receive tasks are
        // dropped.
        stopHandler();
        // A disconnect while still authenticating is read as a rejected token: the token is erased
        // in memory and in preferences, and login restarts from scratch.
        if (authenticating) {
            Logger.info("MoTalkClient", "Session token is invalid, request a new one");
            sessionToken = null;
            ChatPreferences.getInstance().setSessionKey(2, getUsername(), null);
            // Posted so connect runs after the disconnect handling completes; with no token, it
            // requests a new login.
            mainHandler.post(new ReloginRunnable(this));
        }
    }
    void stopHandler() {
        if (storeHandler != null) {
            // Pending receive tasks are removed before the thread quits, so messages not yet saved
            // are discarded.
            storeHandler.removeCallbacksAndMessages(null);
            storeHandler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public void emit(String event, final JSONArray args, com.github.nkzawa.socketio.client.Ack callback) {
        // Calls made off the main looper are re-posted through handler and processed there
        // instead.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            handler.post(new DispatchEventRunnable(this, event, args, callback));
        } else {
            // The base emit runs first; message parsing follows only for the two message events.
            super.emit(event, args, callback);

            try {
                if (event.equals("query message") || event.equals("message")) {
                    TalkMessage msg = parseMessage(args.getJSONObject(0));
                    // Messages that fail to parse are dropped without a receipt.
                    if (msg != null) {
                        if (event.equals("query message")) {
                            deliverMessage(msg);
                        } else if (event.equals("message")) {
                            handleIncoming(msg);
                        }
                    }
                }
            } catch (Exception err) {
                // Any failure, such as a missing first argument, is logged and the event is
                // otherwise ignored.
                Logger.error("MoTalkClient", err.getMessage(), err);
            }
        }
    }

    /**
     * A null "from" marks a message this user sent, so the peer comes from "to". The server time
     * is in seconds, so a time of 90 gives a Date 90000 ms after the epoch. Any missing required
     * key is logged and makes the method return null.
     */
    public static TalkMessage parseMessage(JSONObject obj) {
        try {
            String id = obj.getString("id");
            boolean outgoing = obj.isNull("from");
            String peer = outgoing ? obj.getString("to") : obj.getString("from");
            String text = obj.getString("msg");
            long time = obj.getLong("time");
            // A missing or null read value counts as unread.
            boolean read = obj.isNull("read") ? false : obj.getBoolean("read");

            TalkMessage ret = new TalkMessage();
            ret.id = id;
            ret.outgoing = outgoing;
            ret.peer = peer;
            ret.text = text;
            ret.time = new Date(1000 * time);
            ret.read = read;
            return ret;
        } catch (Exception err) {
            Logger.error("MoTalkClient", err.getMessage(), err);
            return null;
        }
    }

    public void fetchUnread() {
        // Does nothing before the socket exists.
        if (socket != null) {
            socket.emit("unread messages");
        }
    }

    void sendQueued(QueuedMessage qm) {
        this.sendMessage(qm.to, qm.body, qm.callback);
    }
    public void sendMessage(final String to, final String body, final MessageCallback callback) {
        // Before login, the message is queued with its callback instead of sent;
        // FlushQueueRunnable retries it after startSession.
        if (!isLoggedIn()) {
            QueuedMessage qm = new QueuedMessage();
            qm.to = to;
            qm.body = body;
            qm.callback = callback;
            pendingMessages.add(qm);
        } else {
            JSONObject msg = new JSONObject();
            try {
                msg.put("to", to);
                msg.put("message", body);
            } catch (Exception err) {
                // If the body cannot be built, the message is dropped and its callback is not
                // called.
                return;
            }

            Logger.debug("MoTalkClient", "Send message to " + to + ": " + body);
            socket.emit("message", msg, new SendMessageCallback(this, callback));
        }
    }

    public void removeMessages(final String to, boolean wait) {
        // The local conversation is deleted before the server is asked, and stays deleted even if
        // the request fails.
        store.deleteConversation(to);

        JSONObject msg = new JSONObject();
        try {
            msg.put("with", to);
        } catch (Exception err) {
            return;
        }

        // With wait true, the calling thread blocks until the ack sets the event; there is no
        // timeout, and an interruption ends the wait early.
        final AutoResetEvent reset = new AutoResetEvent(false);
        Logger.debug("MoTalkClient", "Remove all messages with " + to);
        socket.emit("remove messages", msg, new RemoveMessagesCallback(this, reset));
        if (wait) {
            try {
                reset.waitOne();
            } catch (InterruptedException err) {
            }
        }
    }

    public void deliverMessage(TalkMessage message) {
        this.handleIncoming(message);
    }
    /**
     * Saves the server's copy of a sent message, sends its receipt and informs the listener, all
     * on the calling thread.
     */
    public void onAck(TalkMessage message) {
        Logger.debug("MoTalkClient", "Receive ack message");
        store.saveMessage(message);
        this.sendReceipt(message);
        this.getListener().onAck(message);
    }
    public void handleIncoming(TalkMessage msg) {
        // Only messages from others are logged here.
        if (!msg.outgoing) {
            Logger.debug("MoTalkClient", "Receive a message from " + msg.peer + ": " + msg.text);
        }
        // Requires startSession to have created storeHandler.
        storeHandler.post(new ReceiveMessageRunnable(this, msg));
    }

    public void markAsRead(String peer) {
        String[] ids = store.getUnreadMessageIds(peer);
        // Nothing is sent when the peer has no unread messages.
        if (ids.length == 0) { return; }

        JSONArray body = new JSONArray();
        try {
            for (String id : ids) { body.put(id); }
        } catch (Exception err) {
            return;
        }

        // Sent through sendRaw so the id array is the only argument; the store is updated only
        // when the server acks, through MarkAsReadCallback.
        socket.sendRaw("mark as read", new Object[] { body }, new MarkAsReadCallback(this, peer, ids));
    }

    public void sendReceipt(TalkMessage msg) {
        JSONArray body = new JSONArray();
        try {
            body.put(msg.id);
        } catch (Exception err) {
            return;
        }

        // Own messages are confirmed as acked and others as received; no ack is requested back.
        socket.sendRaw(msg.outgoing ? "mark as acked" : "mark as received", new Object[] { body }, null);
    }

    /**
     * Requests photos of one size for all listed users in a single event; if the request cannot be
     * built, the callback gets an error result at once on this thread.
     */
    public void fetchUserPhotos(String[] users, int size, BiCallback<PhotoResult> callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("size", size);
            JSONArray arr = new JSONArray();
            for (int i = 0; i < users.length; i++) {
                arr.put(users[i]);
            }
            obj.put("u", arr);
            socket.emit("user photo", obj, new UserPhotoCallback(this, callback));
        } catch (Exception err) {
            Logger.error("MoTalkClient", err.getMessage(), err);
            callback.accept(this, PhotoResult.ofError(err.getMessage()));
        }
    }
}
