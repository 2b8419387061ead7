/*
 * Socket.IO reconnecting handler. It tells the listener a reconnect is under way, which
 * ChatClientBase maps to onSessionLost, then shows a fixed status message.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ReconnectingListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	ReconnectingListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Reconnecting");
		this.socket.listener.onReconnecting();
		this.socket.listener.onStatus("嘗試重新連線中...");
	}
}
