/*
 * Routes private-talk events to the talk activity: received messages go to receiveMessage and
 * error exits to showStatus. Other receiver events keep the behavior inherited from
 * MoTalkReceiver.
 */
package com.evnelor.mochat;

import com.evnelor.mochat.core.TalkMessage;

/**
 * 私密對話接收者。
 */
class TalkActivityListener extends MoTalkReceiver {

    final TalkActivity activity;

    TalkActivityListener(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessageReceived(TalkMessage message) {
        this.activity.receiveMessage(message);
    }

    @Override
    public void onErrorExit(String message) {
        // The message itself is shown as the status text.
        this.activity.showStatus(message);
    }
}
