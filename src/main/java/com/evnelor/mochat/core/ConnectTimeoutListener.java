/*
 * Socket.IO connect-timeout handler that logs the timeout and passes a fixed status message to the
 * socket's listener.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ConnectTimeoutListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	ConnectTimeoutListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Connect timeout");
		this.socket.listener.onStatus("連線逾時，等待重新連線...");
	}
}
