/*
 * Ends the authentication phase when the server confirms the session token, then starts the talk
 * handshake.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class AuthenticatedListener implements com.github.nkzawa.emitter.Emitter.Listener
{
    final TalkClient client;

    AuthenticatedListener(TalkClient client) {
        this.client = client;
    }

    @Override
    public void call(Object... objects) {
        Logger.debug("MoTalkClient", "'" + client.getUsername() + "' is authenticated");
        // Cleared so that a later disconnect no longer discards the session token.
        client.authenticating = false;
        client.beginTalk();
    }
}
