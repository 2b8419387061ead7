package com.evnelor.mochat;

import com.evnelor.mochat.core.TalkMessage;

/**
 * 私密對話清單對話偵聽器。
 */
class TalkListListener extends MoTalkReceiver {

    final TalkListActivity activity;

    TalkListListener(TalkListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemMessage(String msg) {
        // System messages, errors and error exits all go to showError. onErrorExit passes the
        // message as the text.
        this.activity.showError(msg);
    }

    @Override
    public void onMessageReceived(TalkMessage message) {
        // Received message.
        this.activity.applyUpdate(message);
    }

    @Override
    public void onClientStatusChanged(int status) {
        // Client status changed.
        this.activity.setErrorStatus(status);
    }

    @Override
    public void onErrorExit(String message) {
        this.activity.showError(message);
    }

    @Override
    public void onError(String msg) {
        this.activity.showError(msg);
    }
}
