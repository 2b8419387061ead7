/*
 * Gives the search activity the service binder while bound and clears it on disconnect.
 * FindUserTask reads talkManager without a null check, so it relies on the binding being in place.
 */
package com.evnelor.mochat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 服務聯接偵聽者。
 */
class UserSearchServiceConnection implements ServiceConnection {

    final UserSearchActivity activity;

    /**
     * 初始化偵聽者。
     */
    UserSearchServiceConnection(UserSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        this.activity.talkManager = (MoTalkBinder) binder;
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        this.activity.talkManager = null;
    }
}
