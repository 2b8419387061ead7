/*
 * When called with a transport as its first argument, registers two listeners on it. One sends the
 * SocketClient's stored cookies with each request, and the other captures Set-Cookie values from
 * responses.
 */
package com.evnelor.mochat.core;

class HeadersListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final SocketClient socket;

	HeadersListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void call(Object... args)
	{
		com.github.nkzawa.engineio.client.Transport transport = (com.github.nkzawa.engineio.client.Transport)args[0];
		transport
				.on("requestHeaders", new RequestHeadersListener(this))
				.on("responseHeaders", new ResponseHeadersListener(this));
	}
}
