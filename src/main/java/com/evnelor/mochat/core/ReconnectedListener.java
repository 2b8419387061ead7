package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ReconnectedListener implements com.b.a.b.b
{
	final SocketClient socket;

	ReconnectedListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void a(Object... args)
	{
		Logger.debug("SocketIO", "Reconnected");
		this.socket.listener.onStatus("已重新建立連線");
	}
}
