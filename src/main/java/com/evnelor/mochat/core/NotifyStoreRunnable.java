/*
 * Tells the client's ChatUserListener about a message after ReceiveMessageRunnable has saved it to
 * the store.
 */
package com.evnelor.mochat.core;

class NotifyStoreRunnable implements Runnable
{
    final ReceiveMessageRunnable parent;

    NotifyStoreRunnable(ReceiveMessageRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.client.getListener().onMessage(parent.message);
    }
}
