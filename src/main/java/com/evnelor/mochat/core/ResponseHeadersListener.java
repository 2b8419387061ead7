/*
 * Captures a cookie from a response's Set-Cookie header into the SocketClient's header map, which
 * RequestHeadersListener sends back on later requests.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

import java.util.Map;

class ResponseHeadersListener implements com.github.nkzawa.emitter.Emitter.Listener
{
	final HeadersListener parent;

	ResponseHeadersListener(HeadersListener parent)
	{
		this.parent = parent;
	}

	@Override
	public void call(Object... args)
	{
		Map<String,String> headers = (Map)args[0];
		String origin = headers.get("Set-Cookie");
		if(origin != null)
		{
			// Only the first name=value pair is kept and the attributes after it are dropped. For
			// example, "sid=abc; Path=/" stores sid as abc, while a value that itself contains "="
			// splits into three parts and is ignored.
			String [] cookies = origin.split(";");
			String cookie = cookies[0];
			String[] keyvals = cookie.split("=");
			if(keyvals.length == 2)
			{
				String key = keyvals[0].trim();
				String val = keyvals[1].trim();
				this.parent.socket.headers.put(key, val);
				// The io cookie is stored like any other but is not logged.
				if(!key.equals("io"))
					Logger.debug("SocketIO", "Set cookie '" + key + "'");
			}
		}
	}
}
