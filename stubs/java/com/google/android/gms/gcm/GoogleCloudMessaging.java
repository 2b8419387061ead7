// Stand-in for Google Cloud Messaging (not served by any registry). register hands out a new
// registration id; pushes reach the app through the NotificationsBroadcastReceiver stand-in.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("No sender id");
        return "gcm-" + UUID.randomUUID();
    }
}
