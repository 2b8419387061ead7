/*
 * Broadcast receiver that sends each of MoTalkService's action strings to a matching overridable
 * method. register builds one IntentFilter from the given actions and registers the receiver with
 * the context. onReceive checks the action against five fixed strings and reads the message, error
 * or status extra. It then calls the matching method, and each of those methods does nothing
 * unless a subclass overrides it.
 */
package com.evnelor.mochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evnelor.mochat.core.TalkMessage;

/**
 * Receives the broadcasts of MoTalkService and hands each to the method of its kind.
 */
public abstract class MoTalkReceiver extends BroadcastReceiver {

    /**
     * Registers the receiver for the given actions; the caller unregisters it.
     */
    public static MoTalkReceiver register(Context context, String[] actions, MoTalkReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The registration stays until the caller passes this receiver to unregisterReceiver.
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action outside the five below is ignored, as is a null action.
        String action = intent.getAction();
        if ("com.evnelor.mochat.motalk.action.on.message.received".equals(action)) {
            // The extra is a Serializable TalkMessage under the key "message".
            onMessageReceived((TalkMessage) intent.getSerializableExtra("message"));
        } else if ("com.evnelor.mochat.motalk.action.on.system.message.received".equals(action)) {
            onSystemMessage(intent.getStringExtra("message"));
        } else if ("com.evnelor.mochat.motalk.action.on.error".equals(action)) {
            onError(intent.getStringExtra("error"));
        } else if ("com.evnelor.mochat.motalk.action.on.error.exit".equals(action)) {
            onErrorExit(intent.getStringExtra("error"));
        } else if ("com.evnelor.mochat.motalk.action.on.client.status.changed".equals(action)) {
            // A broadcast without a "status" extra reports status 0.
            onClientStatusChanged(intent.getIntExtra("status", 0));
        }
    }

    /**
     * The callbacks below do nothing by default; subclasses override only the kinds they
     * registered for.
     */
    public void onMessageReceived(TalkMessage message) {
    }

    public void onSystemMessage(String message) {
    }

    public void onError(String message) {
    }

    public void onErrorExit(String message) {
    }

    public void onClientStatusChanged(int status) {
    }
}
