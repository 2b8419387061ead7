package com.evnelor.mochat;

/**
 * Made by MoTalkService on each start command and never run.
 */
class ServiceAsyncTask {

    final MoTalkService service;

    ServiceAsyncTask(MoTalkService service) {
        this.service = service;
    }
}
