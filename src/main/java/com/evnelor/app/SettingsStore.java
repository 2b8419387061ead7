/*
 * Stores settings as JSON strings in the private "settings" preferences file. getJson parses a
 * stored string, and putIfChanged writes into one shared pending editor. commit then flushes
 * everything queued so far. The typed getters and setters are built on that pair and commit only
 * when a value really changed.
 */
package com.evnelor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;

/**
 * Application settings, each value kept as Gson JSON in SharedPreferences.
 */
public class SettingsStore {
    static SettingsStore instance;
    /**
     * One static monitor guards prefs and the shared editor across every instance.
     */
    static final Object lock = new Object();

    SharedPreferences prefs;
    /**
     * One editor is kept for the object's lifetime, so puts from several setters pile up until the
     * next commit.
     */
    SharedPreferences.Editor editor;
    Gson gson = new Gson();

    public static synchronized SettingsStore getInstance() {
        if (instance == null)
            instance = new SettingsStore(MoApplication.getInstance());
        return instance;
    }

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /** Returns the stored value, or defValue when it is missing or unreadable. */
    public <T> T getJson(String key, T defValue, Class<T> tClass) {
        synchronized (lock) {
            String json = prefs.getString(key, null);
            if (json == null)
                return defValue;
            try {
                // A string that Gson cannot parse into tClass is caught below and gives defValue.
                return gson.fromJson(json, tClass);
            } catch (Exception ex) {
                return defValue;
            }
        }
    }

    /** Puts the value into the pending edit; returns false when it is already stored. */
    public boolean putIfChanged(String key, Object value) {
        synchronized (lock) {
            String json = gson.toJson(value);
            // The comparison uses the JSON text, so storing 5 when "5" is already saved returns
            // false and queues nothing.
            if (json.equals(prefs.getString(key, null)))
                return false;
            editor.putString(key, json);
            return true;
        }
    }

    public void commit() {
        synchronized (lock) {
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    Date getDate(String key) {
        // A missing key gives 0L, that is new Date(0); a stored "1500" gives a Date 1500 ms after
        // the epoch.
        return new Date(getJson(key, 0L, long.class));
    }

    void setDate(String key, Date date) {
        // The Date is saved as its millisecond count, which is the same long that getDate reads
        // back.
        if (putIfChanged(key, date.getTime()))
            commit();
    }

    public Date getLastClearCacheDate() {
        return getDate("lastClearCacheDate");
    }
    public void setLastClearCacheDate(Date date) {
        setDate("lastClearCacheDate", date);
    }

    public Date getLastPlayServicesCheckDate() {
        return getDate("lastPlayServicesCheckDate");
    }
    public void setLastPlayServicesCheckDate(Date date) {
        setDate("lastPlayServicesCheckDate", date);
    }

    public String getGcmId() {
        return getJson("gcmId", "", String.class);
    }
    public void setGcmId(String id) {
        if (putIfChanged("gcmId", id))
            commit();
    }

    public int getGcmIdVersion() {
        return getJson("gcmIdVersion", 0, int.class);
    }
    public void setGcmIdVersion(int version) {
        if (putIfChanged("gcmIdVersion", version))
            commit();
    }

    /** The server the test version talks to (255 = development). */
    public int getServiceServer() {
        // Returns 0 when the value was never stored.
        return getJson("serviceServer", 0, int.class);
    }
}
