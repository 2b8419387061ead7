package com.evnelor.net;

import com.evnelor.app.SettingsStore;

import java.util.UUID;

public final class EvnelorService {
    private EvnelorService() {
    }

    /** A random id made on first use and kept in the settings, so it stays the same for the install. */
    public static synchronized String getDeviceId() {
        SettingsStore settings = SettingsStore.getInstance();
        String id = settings.getJson("deviceId", null, String.class);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (settings.putIfChanged("deviceId", id))
                settings.commit();
        }
        return id;
    }
}
