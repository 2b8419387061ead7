/*
 * Fetches the server configuration from the config endpoint in up to three attempts and stores its
 * enableWebSocket flag in ChatClientBase.useWebSocket. If every attempt fails, the flag keeps its
 * current value.
 */
package com.evnelor.mochat.core;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.evnelor.log.Logger;

import org.json.JSONObject;

final class ConfigFetcher implements Runnable
{
	@Override
	public void run()
	{
		int count = 0;
		String url = ChatClientBase.getServerUrl() + "/config";

		while (count++ < 3)
		{
			try
			{
				HttpResponse<JsonNode> resp = Unirest.get(url).asJson();
				// A non-200 response is not logged; the loop simply retries.
				if (resp.getCode() == 200)
				{
					JSONObject json = resp.getBody().getObject();

					ChatClientBase.useWebSocket = json.getBoolean("enableWebSocket");
					break;
				}
			}
			catch (Exception e)
			{
				Logger.error("ChatClientBase", e.getMessage(), e);
			}
		}
	}
}
