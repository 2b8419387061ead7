// Stand-in for the Azure notifications handler library (not served by any registry): the base class of
// the app's push handler.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    /** Called with the push's extras when a push arrives. */
    public void onReceive(Context context, Bundle bundle) {
    }
}
