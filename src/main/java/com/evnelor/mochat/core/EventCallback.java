/*
 * Adapts a Socket.IO acknowledgement to AckCallback. All acknowledgement arguments are put in
 * order into one JSONArray, and any exception thrown by the callback is logged instead of reaching
 * the socket library.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

import org.json.JSONArray;

class EventCallback implements com.github.nkzawa.socketio.client.Ack
{
	final SocketClient socket;
	final AckCallback callback;

	EventCallback(SocketClient socket, AckCallback callback)
	{
		this.socket = socket;
		this.callback = callback;
	}

	@Override
	public void call(Object... args)
	{
		JSONArray array = new JSONArray();
		for(Object item : args)
		{
			array.put(item);
		}

		try
		{
			this.callback.onAck(array);
		}
		catch(Exception ex)
		{
			Logger.error("SocketIO", "Error occurs on event callback", ex);
		}
	}

}
