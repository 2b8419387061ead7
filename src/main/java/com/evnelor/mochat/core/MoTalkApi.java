package com.evnelor.mochat.core;

import com.evnelor.log.BiCallback;
import com.evnelor.log.Logger;
import com.evnelor.mochat.BlockList;
import com.evnelor.mochat.ChatPreferences;
import com.evnelor.telnet.BackgroundTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP client of the private-message service: login for a session token, push registration,
 * the block list and the user search. Calls other than requestLogin and registerClient block, so
 * they run off the UI thread.
 */
public class MoTalkApi
{
    public final String baseUrl;

    String token;
    int mode;
    String username;
    String password;

    public MoTalkApi(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setClientInfo(int mode, String username, String password) {
        this.mode = mode;
        this.username = username;
        this.password = password;
    }

    public String getClientName() {
        return username;
    }

    /**
     * Logs in on a background thread; the callback runs on the main thread with the token, or with
     * a ServerException holding the server's text when it refuses.
     */
    public void requestLogin(int mode, String username, String password, BiCallback<LoginResult> callback) {
        new LoginRequestTask(this, mode, username, password, callback).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
    }

    LoginResult login(int mode, String username, String password) {
        LoginResult result = new LoginResult();
        try {
            JSONObject body = new JSONObject();
            // The service numbers accounts as the chat room login does: 0 = PTT, 1 = MoChat.
            body.put("mode", mode == 1 || mode == 3 ? 0 : 1);
            body.put("username", username);
            body.put("password", password);
            HttpResponse<JsonNode> resp = Unirest.post(baseUrl + "/api/login")
                    .header("Content-Type", "application/json; charset=utf-8")
                    .body(body.toString())
                    .asJson();
            JSONObject json = resp.getBody().getObject();
            if (resp.getCode() == 200) {
                result.token = json.getString("token");
                // Kept where TalkClient.setUsername looks for it.
                ChatPreferences.getInstance().setSessionKey(2, username, result.token);
            } else {
                result.exception = new ServerException(json.optString("error", "HTTP status " + resp.getCode()));
            }
        } catch (Exception err) {
            Logger.error("MoTalkApi", "Login failed: " + err.getMessage(), err);
            result.exception = err;
        }
        return result;
    }

    public RestTemplate createBearerClient(String token) {
        RestTemplate template = new RestTemplate();
        template.getMessageConverters().add(new GsonHttpMessageConverter());
        template.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList(new BearerTokenInterceptor(token)));
        return template;
    }

    /**
     * Registers this device for push with the token; with no token it logs in first.
     */
    public void registerClient(String token, int mode, String username, String password, boolean retryOnFailure) {
        if (token == null) {
            requestLogin(mode, username, password, new RegisterLoginCallback(this, mode, username, password, retryOnFailure));
        } else {
            new RegisterClientTask(this, token, retryOnFailure, mode, username, password).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Logs into the service and registers for push; returns at once.
     */
    public void connect(int mode, String username, String password) {
        registerClient(null, mode, username, password, true);
    }

    public boolean blockUser(BlockList list, String userName) {
        return postUser("/api/block", userName);
    }

    public boolean unblockUser(BlockList list, String userName) {
        return postUser("/api/unblock", userName);
    }

    boolean postUser(String path, String userName) {
        HashMap<String, String> body = new HashMap<String, String>();
        body.put("user", userName);
        try {
            ResponseEntity<JsonElement> resp = createBearerClient(token).postForEntity(baseUrl + path, body, JsonElement.class);
            return resp.getStatusCode() == HttpStatus.OK;
        } catch (RestClientException err) {
            Logger.error("MoTalkApi", path + " failed: " + err.getMessage(), err);
            return false;
        }
    }

    /**
     * Replaces the list with the server's. BlockList keeps the sync time in seconds; the service
     * counts milliseconds.
     */
    public boolean syncBlockList(BlockList list) {
        try {
            JsonObject json = createBearerClient(token).getForObject(baseUrl + "/api/blocklist?since={since}",
                    JsonObject.class, list.getSyncTime() * 1000L);
            ArrayList<String> users = new ArrayList<String>();
            for (JsonElement user : json.getAsJsonArray("users")) {
                users.add(user.getAsString());
            }
            list.setBlockedUsers(users);
            list.setSyncTime((int) (json.get("syncTime").getAsLong() / 1000));
            return true;
        } catch (RuntimeException err) {
            Logger.error("MoTalkApi", "Sync block list failed: " + err.getMessage(), err);
            return false;
        }
    }

    /**
     * Returns null when the user is not found or the search fails.
     */
    public ChatUserDetails searchUser(String userName) {
        try {
            JsonObject json = createBearerClient(token).getForObject(baseUrl + "/api/users/search?name={name}",
                    JsonObject.class, userName);
            ChatUserDetails user = new ChatUserDetails();
            user.id = json.get("id").getAsString();
            user.displayName = json.get("displayName").getAsString();
            if (json.has("photo") && !json.get("photo").isJsonNull()) {
                user.photoUrl = json.get("photo").getAsString();
            }
            return user;
        } catch (RestClientException err) {
            Logger.debug("MoTalkApi", "Search user " + userName + ": " + err.getMessage());
            return null;
        }
    }
}
