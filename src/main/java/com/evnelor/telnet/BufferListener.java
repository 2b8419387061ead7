/*
 * Forwards each screen update from a PttClient, with its sender, to ExpectEngine.onBufferUpdated
 * for matching.
 */
package com.evnelor.telnet;

import com.evnelor.log.BiCallback;
import com.evnelor.ptt.client.PageTitle;

class BufferListener implements BiCallback<PageTitle>
{
	final ExpectEngine engine;

	BufferListener(ExpectEngine ee)
	{
		engine = ee;
	}

	@Override
	public void accept(Object sender, PageTitle param)
	{
		engine.onBufferUpdated(sender, param);
	}
}
