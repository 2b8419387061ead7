/*
 * Persists chat settings through the SettingsStore base: each getter reads a typed value by key
 * with a fallback, and each setter writes through putIfChanged. A single instance is built lazily
 * from MoChatApp's instance. The login method is clamped by ModeValidator on both read and write.
 * Session keys are kept per lowercased username with a service prefix. The app id is generated on
 * first read and then stored.
 */
package com.evnelor.mochat;

import android.content.Context;

import com.evnelor.app.SettingsStore;
import com.evnelor.mochat.core.ModeValidator;
import com.evnelor.mochat.core.Session;

import java.util.UUID;

public class ChatPreferences extends SettingsStore {
    /**
     * Shared by getInstance and created on its first call; later calls return the same object.
     */
    static ChatPreferences instance;

    public static ChatPreferences getInstance() {
        if (instance == null)
            instance = new ChatPreferences(MoChatApp.getInstance());

        return instance;
    }

    public ChatPreferences(Context context) {
        super(context);
    }


    public String getChatUsername() {
        return getJson("chatUsername", "", String.class);
    }
    public void setChatUsername(String chatUsername) {
        // commit runs only when putIfChanged returns true, so writing an unchanged value does no
        // commit.
        if (putIfChanged("chatUsername", chatUsername))
            commit();
    }

    public String getChatPassword() {
        return getJson("chatPassword", "", String.class);
    }
    public void setChatPassword(String chatPassword) {
        if (putIfChanged("chatPassword", chatPassword))
            commit();
    }

    public boolean isRememberChatPassword() {
        return getJson("rememberChatPassword", false, boolean.class);
    }
    public void setRememberChatPassword(boolean rememberChatPassword) {
        if (putIfChanged("rememberChatPassword", rememberChatPassword))
            commit();
    }

    public int getChatLoginMethod() {
        // Clamped on read as well as on write, so the -1 fallback or any stored out-of-range value
        // still comes back as a mode that ModeValidator accepts.
        return ModeValidator.clampMode(getJson("chatLoginMethod", -1, int.class));
    }
    public void setChatLoginMethod(int method) {
        if (putIfChanged("chatLoginMethod", ModeValidator.clampMode(method)))
            commit();
    }

    public Session getMotalkSession() {
        return getJson("motalksession", null, Session.class);
    }
    public void setMotalkSession(Session session) {
        if (putIfChanged("motalksession", session))
            commit();
    }

    public boolean isLockOrientation() {
        return getJson("LockOrientation", false, boolean.class);
    }

    public String getSessionKey(int service, String username) {
        // Stored as "service:key" under the lowercased username. For example, service 2 with key
        // "abc" is stored as "2:abc". A null username throws.
        String key = getJson("motalk_session_" + username.toLowerCase(), null, String.class);

        if (key == null)
            return null;

        // Splits at the first colon, so the key itself may contain colons. Returns null if the
        // value is missing, has no colon, or belongs to another service.
        int start = key.indexOf(':');
        if (start < 0)
            return null;

        String id = key.substring(0, start);
        if (!id.equals(String.valueOf(service)))
            return null;

        return key.substring(start + 1);
    }
    /**
     * A null key is passed on as null rather than prefixed. The username is lowercased here as in
     * getSessionKey, so names differing only in case share one entry.
     */
    public void setSessionKey(int service, String username, String key) {
        if (key != null)
            key = service + ":" + key;

        if (putIfChanged("motalk_session_" + username.toLowerCase(), key))
            commit();
    }

    public String getAppId() {
        String id = getJson("appId", null, String.class);
        // On the first read a random UUID is created and saved through setAppId, so later calls
        // return the same id until setAppId replaces it.
        if (id == null) {
            id = UUID.randomUUID().toString();
            setAppId(id);
        }
        return id;
    }
    public void setAppId(String id) {
        if (putIfChanged("appId", id))
            commit();
    }

    public boolean isMoTalkNotificationEnabled() {
        // Passes true as the fallback, unlike the other flags here, which pass false.
        return getJson("enableMoTalkNotification", true, boolean.class);
    }
    public void setMoTalkNotificationEnabled(boolean enable) {
        if (putIfChanged("enableMoTalkNotification", enable))
            commit();
    }
}
