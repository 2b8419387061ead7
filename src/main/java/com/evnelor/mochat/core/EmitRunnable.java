/*
 * Captures one emit call on a ChatClient, with its event, arguments and acknowledgement, so it can
 * be passed to anything that runs a Runnable and performed later.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;

class EmitRunnable implements Runnable
{
	final ChatClient target;
	final String event;
	final JSONArray args;
	final com.github.nkzawa.socketio.client.Ack callback;

	EmitRunnable(ChatClient target, String event, JSONArray args, com.github.nkzawa.socketio.client.Ack callback)
	{
		this.target = target;
		this.event = event;
		this.args = args;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		this.target.emit(this.event, this.args, this.callback);
	}
}
