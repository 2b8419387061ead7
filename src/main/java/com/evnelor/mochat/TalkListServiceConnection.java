/*
 * On binding, stores the service binder on the list activity and refreshes it. It then points the
 * list at the client's message store, starts fetching user photos and fetches unread messages. On
 * disconnect only the binder is cleared.
 */
package com.evnelor.mochat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evnelor.log.Logger;

/**
 * 主畫面中服務連接者。
 */
class TalkListServiceConnection implements ServiceConnection {

    final TalkListActivity activity;

    TalkListServiceConnection(TalkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        Logger.info("PrivateChatListActivity", "onServiceConnected");
        // Set before the calls below, which all reach the client through this field.
        this.activity.talkManager = (MoTalkBinder) binder;
        this.activity.talkManager.refresh();
        this.activity.chatList.setMessageStore(this.activity.talkManager.getClient().getStore());
        PhotoImageLoader.getInstance().fetchUserPhotos(this.activity.talkManager.getClient());
        this.activity.talkManager.getClient().fetchUnread();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        Logger.info("PrivateChatListActivity", "onServiceDisconnected");
        this.activity.talkManager = null;
    }
}
