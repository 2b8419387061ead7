package com.evnelor.mochat.core;

class HeadersListener implements com.b.a.b.b
{
	final SocketClient socket;

	HeadersListener(SocketClient socket)
	{
		this.socket = socket;
	}

	@Override
	public void a(Object... args)
	{
		com.b.a.c.a.aj transport = (com.b.a.c.a.aj)args[0];
		transport
				.a("requestHeaders", new RequestHeadersListener(this))
				.a("responseHeaders", new ResponseHeadersListener(this));
	}
}
