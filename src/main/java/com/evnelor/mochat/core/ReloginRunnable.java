/*
 * Posted after a rejected session token; connect then finds no token and requests a new login.
 */
package com.evnelor.mochat.core;

class ReloginRunnable implements Runnable
{
    final TalkClient client;

    ReloginRunnable(TalkClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.connect();
    }
}
