/*
 * Socket.IO error handler: logs the first argument as an exception and sets the SocketClient's
 * connected flag.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ErrorListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	ErrorListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void call(Object... args)
	{
		Logger.error("SocketIO", "Error occured", (Exception)args[0]);
		this.socket.connected = true;
	}
}
