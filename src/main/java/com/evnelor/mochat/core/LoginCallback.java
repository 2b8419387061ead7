/*
 * Receives the outcome of the login request. On failure it reports a ServerException; on success
 * it stores the session token and calls connect again.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.BiCallback;
import com.evnelor.log.Logger;

class LoginCallback implements BiCallback<LoginResult>
{
    final TalkClient client;

    LoginCallback(TalkClient client) {
        this.client = client;
    }

    @Override
    public void accept(Object sender, LoginResult login) {
        Exception err = login.exception;
        if (err != null) {
            String message = "發生錯誤，請稍後再試";
            // Only a ServerException's own text is passed on; any other failure gets the generic
            // message.
            if (err instanceof ServerException) { message = err.getMessage(); }
            Logger.error("MoTalkClient", "Get login session token failed: " + message);
            client.onError(new ServerException(message));
        } else {
            client.sessionToken = login.token;
            // connect now finds a token and opens the socket instead of logging in again.
            client.connect();
        }
    }
}
