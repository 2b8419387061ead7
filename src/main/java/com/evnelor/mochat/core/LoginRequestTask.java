/*
 * Async task that runs MoTalkApi.login on a background thread with the stored mode and
 * credentials. It passes the LoginResult to the callback in onPostExecute, with the api as the
 * sender.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.BiCallback;
import com.evnelor.telnet.BackgroundTask;

/**
 * Runs MoTalkApi's login off the UI thread and hands the result to the callback on it.
 */
class LoginRequestTask extends BackgroundTask<Void, Void, LoginResult>
{
    final MoTalkApi api;
    final int mode;
    final String username;
    final String password;
    final BiCallback<LoginResult> callback;

    LoginRequestTask(MoTalkApi api, int mode, String username, String password, BiCallback<LoginResult> callback) {
        this.api = api;
        this.mode = mode;
        this.username = username;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected LoginResult doInBackground(Void... v) {
        // Runs on the worker thread, so the blocking network call stays off the UI thread.
        return api.login(mode, username, password);
    }

    @Override
    protected void onPostExecute(LoginResult result) {
        // Called back on the thread that delivers onPostExecute, with the api passed as the
        // sender.
        callback.accept(api, result);
    }
}
