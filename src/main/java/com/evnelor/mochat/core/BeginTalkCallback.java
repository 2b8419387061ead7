/*
 * Handles the server's ack to "begin". A non-null first argument is an error that fails the login;
 * otherwise the session starts.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;
import org.json.JSONException;

class BeginTalkCallback implements AckCallback
{
    final TalkClient client;

    BeginTalkCallback(TalkClient client) {
        this.client = client;
    }

    @Override
    public void onAck(JSONArray args) {
        if (!args.isNull(0)) {
            String err = null;
            // If reading the error text throws, onLoginFailed still runs with null.
            try { err = args.getString(0); } catch (JSONException ignored) { }
            finally { client.onLoginFailed(err); }
        } else {
            client.active = false;
            client.startSession();
        }
    }
}
