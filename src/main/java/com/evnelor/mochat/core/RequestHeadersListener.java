/*
 * Builds a Cookie request header from every stored SocketClient header pair, each written as
 * key=value followed by a semicolon (one entry io with value abc gives "io=abc;"), and puts it
 * into the outgoing header map.
 */
package com.evnelor.mochat.core;

import java.util.Map;
import java.util.Set;

class RequestHeadersListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final HeadersListener parent;

	RequestHeadersListener(HeadersListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void call(Object... args)
	{
		Map<String,String> headers = (Map)args[0];
		String cookie = "";
		Set<String> set = this.parent.socket.headers.keySet();
		for(String key : set)
		{
			cookie = cookie + key + "=" + this.parent.socket.headers.get(key) + ";";
		}
		headers.put("Cookie", cookie);
	}
}
