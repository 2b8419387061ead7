/*
 * Socket.IO disconnect handler. It logs the reason when it is a single string argument, then
 * reports onDisconnect with null, which ChatClientBase treats as a plain disconnect.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class DisconnectListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	DisconnectListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Disconnected: " + ((args.length == 1) && ((args[0] instanceof String)) ? (String)args[0] : "none"));
		this.socket.listener.onDisconnect(null);
	}
}
