/*
 * Registers the app's push id with the chat service through a bearer-authenticated HTTP POST, run
 * as a background task. The outcome is only logged and the task returns nothing. When
 * retryOnFailure is set, any failure, whether a non-OK status or a REST exception, leads to one
 * follow-up call into MoTalkApi.
 */
package com.evnelor.mochat.core;

import com.google.gson.JsonElement;
import com.evnelor.log.Logger;
import com.evnelor.mochat.ChatPreferences;
import com.evnelor.telnet.BackgroundTask;

import java.util.HashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

class RegisterClientTask extends BackgroundTask<Void, Void, Void>
{
    final MoTalkApi api;
    final String accessToken;
    final boolean retryOnFailure;

    final int mode;
    final String username;
    final String password;

    RegisterClientTask(MoTalkApi api, String accessToken, boolean retryOnFailure, int mode, String username, String password) {
        this.api = api;
        this.accessToken = accessToken;
        this.retryOnFailure = retryOnFailure;
        this.mode = mode;
        this.username = username;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... v) {
        boolean failed = false;

        String url = api.baseUrl + "/api/register";

        // The request body is a flat map sent as JSON-like fields: the app id, a fixed platform
        // name and the stored push id.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appId", ChatPreferences.getInstance().getAppId());
        params.put("platform", "gcm");
        params.put("pushId", ChatPreferences.getInstance().getGcmId());

        RestTemplate template = api.createBearerClient(accessToken);

        try {
            ResponseEntity<JsonElement> response = template.postForEntity(url, params, JsonElement.class);
            // Only status 200 counts as success; any other status returned without an exception,
            // for example 201 or 204, is handled as a failure.
            if (response.getStatusCode() == HttpStatus.OK) {
                Logger.debug("MoTalkApi", "Register client successfully");
            } else {
                Logger.debug("MoTalkApi", "Register client failed: status " + response.getStatusCode().value());
                // The OR means failed only becomes true when retryOnFailure is set, so with
                // retries off a failure ends the task after logging.
                failed |= retryOnFailure;
            }
        } catch (RestClientException err) {
            // With RestTemplate's default error handler, 4xx and 5xx responses arrive here as
            // exceptions rather than in the status branch, as do connection failures.
            Logger.debug("MoTalkApi", "Register client failed: " + err.getMessage());
            failed |= retryOnFailure;
        }

        // The follow-up goes through registerClient with a null token and false as the last
        // argument, and reuses mode, username and password.
        if (failed) {
            // This call runs on the background thread that executes this task.
            api.registerClient(null, mode, username, password, false);
        }

        return null;
    }
}
