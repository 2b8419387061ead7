/*
 * Socket.IO reconnect-failed handler. It builds one exception with a fixed message and reports it
 * in order as status text, as an error and as a disconnect, so ChatClientBase notifies the UI of
 * the disconnection.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

class ReconnectFailedListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	ReconnectFailedListener(SocketClient socket)
	{
		this.socket = socket;
	}


	@Override
	public void call(Object... args)
	{
		Logger.debug("SocketIO", "Reconnect failed");
		Exception ex = new Exception("無法連接到伺服器，請檢查網路狀況是否穩定，也有可能是伺服器壞掉了。");
		this.socket.listener.onStatus(ex.getMessage());
		this.socket.listener.onError(ex);
		this.socket.listener.onDisconnect(ex);
	}

}
