package com.evnelor.mochat;

import android.content.Context;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

/**
 * Handles a push: wakes MoTalkService, which connects and fetches the unread messages.
 */
public class MoTalkNotificationHandler extends NotificationsHandler {
    @Override
    public void onReceive(Context context, Bundle bundle) {
        context.startService(MoTalkService.createWakeUpIntent(context));
    }
}
