package com.evnelor.mochat;

/**
 * The idle check MoTalkService posts every 30 seconds.
 */
class ServiceRunnable implements Runnable {

    final MoTalkService service;

    ServiceRunnable(MoTalkService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.disconnectIfIdle();
    }
}
