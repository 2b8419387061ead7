package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ConnectListener implements com.b.a.b.b
{
	final SocketClient socket;


	ConnectListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void a(Object... args)
	{
		Logger.debug("SocketIO", "Connected");
		this.socket.queueing = false;
		this.socket.listener.onConnect();
	}
}
