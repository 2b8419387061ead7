package com.evnelor.mochat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evnelor.mochat.core.ChannelInfo;

/**
 * 對話服務連接器
 */
class TalkServiceConnection implements ServiceConnection {

    /**
     * 相關連的視窗。
     */
    final TalkActivity activity;

    /**
     * 建立連接器。
     * @param activity 相關連的視窗。
     */
    TalkServiceConnection(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder bindle) {
        // Any binder that is not a MoTalkBinder throws ClassCastException here.
        activity.serviceBinder = (MoTalkBinder) bindle;
        activity.updateBlockState();

        ChannelInfo owner = new ChannelInfo();
        // The owner is the signed-in user, whose name outgoing rows show.
        owner.name = activity.serviceBinder.getClient().getUsername();
        // Starts with whatever loadPhoto returns now. OwnerNameCallback replaces it if a different
        // URL arrives later.
        owner.photoUrl = PhotoImageLoader.getInstance().loadPhoto(
                activity.serviceBinder.getClient(),
                activity.serviceBinder.getClient().getUsername(),
                new OwnerNameCallback(this));
        activity.chatView.setOwner(owner);

        PhotoImageLoader.getInstance().loadPhoto(
                activity.serviceBinder.getClient(), activity.chatView.getTarget().name,
                new TargetNameCallback(this));

        // The chat view gets the message store only after the owner is set.
        activity.chatView.setMessageStore(activity.serviceBinder.getClient().getStore());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Other code must check for null after a disconnect.
        activity.serviceBinder = null;
    }
}
