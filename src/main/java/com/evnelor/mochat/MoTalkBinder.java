package com.evnelor.mochat;

import android.os.Binder;

import com.evnelor.mochat.core.TalkClient;

/**
 * Binder handed to the screens bound to MoTalkService.
 */
public class MoTalkBinder extends Binder {

    final MoTalkService service;

    MoTalkBinder(MoTalkService service) {
        this.service = service;
    }

    /**
     * The service's client; null while no session is stored.
     */
    public TalkClient getClient() {
        return service.client;
    }

    public void refresh() {
        service.reconnect();
    }
}
