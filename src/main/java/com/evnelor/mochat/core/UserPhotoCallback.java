/*
 * Turns the server's ack to a user photo request into a PhotoResult for the caller. A non-null
 * first argument is an error; otherwise the second argument's imageUrls object is copied into a
 * map keyed by user. Malformed replies are also reported through the same callback.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.BiCallback;
import com.evnelor.log.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UserPhotoCallback implements AckCallback
{
    final TalkClient client;
    final BiCallback<PhotoResult> callback;

    UserPhotoCallback(TalkClient client, BiCallback<PhotoResult> callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void onAck(JSONArray args) {
        try {
            // An empty ack returns without calling back.
            if (args.length() == 0) { return; }

            if (!args.isNull(0)) {
                // A server error is logged and reported to the callback as an error result.
                Logger.error("MoTalkClient", args.getString(0));
                callback.accept(this, PhotoResult.ofError(args.getString(0)));
            } else if (!args.isNull(1)) {
                JSONObject obj = args.getJSONObject(1);
                JSONObject urls = obj.getJSONObject("imageUrls");
                HashMap<String, String> map = new HashMap<String, String>();
                Iterator<String> ids = urls.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    // Every value is read as a string, so the map holds one URL per key of
                    // imageUrls.
                    map.put(id, urls.getString(id));
                }

                PhotoResult photos = PhotoResult.ofImageUrls(map);
                callback.accept(this, photos);
            }
        } catch (JSONException err) {
            // JSON failures, such as a missing imageUrls object, become error results carrying the
            // exception text.
            Logger.error("MoTalkClient", err.getMessage());
            callback.accept(this, PhotoResult.ofError(err.getMessage()));
        }
    }
}
