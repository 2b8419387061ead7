/*
 * Forwards a connect notification to the socket's connection listener when a handler runs it.
 */
package com.evnelor.mochat.core;

class ConnectedRunnable implements Runnable
{
    final SocketClient socket;

    ConnectedRunnable(SocketClient socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        socket.listener.onConnect();
    }
}
