// Stand-in for the Azure notifications handler library (not served by any registry): the push receiver
// declared in the manifest for com.google.android.c2dm.intent.RECEIVE. It hands the push's extras to
// the handler that NotificationsManager.handleNotifications named.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction()))
            return;
        NotificationsHandler handler;
        try {
            handler = NotificationsManager.createHandler(context);
        } catch (Exception e) {
            Log.e("NotificationsReceiver", "Cannot create the notifications handler", e);
            return;
        }
        if (handler != null) {
            Bundle extras = intent.getExtras();
            handler.onReceive(context, extras != null ? extras : new Bundle());
        }
    }
}
