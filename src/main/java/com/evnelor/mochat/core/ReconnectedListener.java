/*
 * Socket.IO reconnected handler that logs the event and passes a fixed status message to the
 * socket's listener.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ReconnectedListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	ReconnectedListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Reconnected");
		this.socket.listener.onStatus("已重新建立連線");
	}
}
