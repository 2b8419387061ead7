/*
 * Handles the server's ack to a sent message. The second argument is the stored message, which is
 * parsed, recorded through TalkClient.onAck, and reported to the caller on the main looper.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SendMessageCallback implements AckCallback
{
    final TalkClient client;
    final MessageCallback callback;

    SendMessageCallback(TalkClient client, MessageCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onAck(JSONArray args) {
        try {
            // An ack without a message object returns silently, so the caller's callback is not
            // invoked in that case.
            if (args.length() < 2 || args.isNull(1)) { return; }
            JSONObject obj = args.getJSONObject(1);
            TalkMessage msg = TalkClient.parseMessage(obj);
            client.onAck(msg);

            if (callback != null) {
                client.mainHandler.post(new NotifySentRunnable(this, msg));
            }
        } catch (JSONException err) {
            // Only JSON failures reach the caller as the "error" result with no message.
            if (callback != null) {
                callback.onResult("error", null);
            }
        }
    }
}
