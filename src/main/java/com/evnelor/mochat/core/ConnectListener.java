/*
 * Socket.IO connect handler: clears the SocketClient's queueing flag, then forwards the event to
 * its ConnectionListener.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ConnectListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;


	ConnectListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Connected");
		this.socket.queueing = false;
		this.socket.listener.onConnect();
	}
}
