/*
 * Carries the account details of a push registration across an asynchronous login.
 * MoTalkApi.registerClient passes this as the login callback when it has no token, and accept
 * calls registerClient again with the token it got, so the second call takes the branch that
 * starts the registration task.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.BiCallback;
import com.evnelor.log.Logger;

/**
 * Registers for push once the login for it has given a token.
 */
class RegisterLoginCallback implements BiCallback<LoginResult>
{
    final MoTalkApi api;
    final int mode;
    final String username;
    final String password;
    final boolean retryOnFailure;

    RegisterLoginCallback(MoTalkApi api, int mode, String username, String password, boolean retryOnFailure) {
        this.api = api;
        this.mode = mode;
        this.username = username;
        this.password = password;
        this.retryOnFailure = retryOnFailure;
    }

    @Override
    public void accept(Object sender, LoginResult login) {
        // A failed login is only logged at debug level, and no second login is started from here.
        if (login.exception != null) {
            Logger.debug("MoTalkApi", "Login for push registration failed: " + login.exception.getMessage());
        } else {
            api.registerClient(login.token, mode, username, password, retryOnFailure);
        }
    }
}
