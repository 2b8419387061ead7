package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class DisconnectListener implements com.b.a.b.b
{
	final SocketClient socket;

	DisconnectListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void a(Object... args)
	{
		Logger.debug("SocketIO", "Disconnected: " + ((args.length == 1) && ((args[0] instanceof String)) ? (String)args[0] : "none"));
		this.socket.listener.onDisconnect(null);
	}
}
