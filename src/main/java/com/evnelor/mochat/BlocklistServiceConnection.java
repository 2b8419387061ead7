/*
 * When the service binds, stores the binder and block list on the activity, then syncs the list
 * with the server. BlocklistRefreshTask redraws the screen whether or not the sync succeeds. On
 * disconnect only the binder is cleared and blockList stays set.
 */
package com.evnelor.mochat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 服務聯接偵聽者。
 */
class BlocklistServiceConnection implements ServiceConnection {

    final TalkBlocklistActivity activity;

    BlocklistServiceConnection(TalkBlocklistActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        this.activity.serviceBinder = (MoTalkBinder) binder;
        this.activity.blockList = this.activity.serviceBinder.getClient().getBlockList();

        this.activity.serviceBinder.getClient().getBlockList().saveAsync(new BlocklistRefreshTask(BlocklistServiceConnection.this));
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        this.activity.serviceBinder = null;
    }
}
