// Stand-in for the Azure notifications handler library (not served by any registry): remembers the
// handler class that NotificationsBroadcastReceiver creates on a push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public final class NotificationsManager {
    static final String PREFS = "com.microsoft.windowsazure.notifications";
    static final String HANDLER_CLASS = "handlerClass";

    private NotificationsManager() {
    }

    public static void handleNotifications(Context context, String senderId,
            Class<? extends NotificationsHandler> handlerClass) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(HANDLER_CLASS, handlerClass.getName()).commit();
    }

    /** Creates the remembered handler, or returns null when none is remembered. */
    static NotificationsHandler createHandler(Context context) throws Exception {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(HANDLER_CLASS, null);
        if (name == null)
            return null;
        return (NotificationsHandler) Class.forName(name).getDeclaredConstructor().newInstance();
    }
}
