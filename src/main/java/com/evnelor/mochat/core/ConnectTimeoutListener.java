package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ConnectTimeoutListener implements com.b.a.b.b
{
	final SocketClient socket;

	ConnectTimeoutListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void a(Object... args)
	{
		Logger.debug("SocketIO", "Connect timeout");
		this.socket.listener.onStatus("連線逾時，等待重新連線...");
	}
}
