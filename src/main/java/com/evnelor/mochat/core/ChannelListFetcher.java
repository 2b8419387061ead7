/*
 * Fetches the channel name list from the server's channels endpoint on whichever thread runs it,
 * making up to three attempts. It reports through ChannelListCallback either the names, or one
 * error after the final attempt fails.
 */
package com.evnelor.mochat.core;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.evnelor.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;

final class ChannelListFetcher implements Runnable
{
	final ChannelListCallback listener;

	ChannelListFetcher(ChannelListCallback listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		String url = ChatClientBase.getServerUrl() + "/channels";
		int count = 0;
		Exception error = null;
		// The test count++ < 3 runs the body with count at 0, 1 and 2, so there are three
		// attempts; a 200 response breaks out early.
		while(count++ < 3)
		{
			try
			{
				HttpResponse<JsonNode> resp = Unirest.get(url).asJson();
				// Set in advance so that a non-200 response on the last attempt still leaves an
				// error to report.
				error = new Exception("HTTP status " + resp.getCode());
				if (resp.getCode() == 200)
				{
					error = null;
					JSONArray array = resp.getBody().getArray();
					ArrayList<String> list = new ArrayList<>();
					for (int i = 0; i < array.length(); i++)
					{
						String name = array.getString(i);
						list.add(name);
					}
					String[] channels = list.toArray(new String[0]);
					this.listener.onChannels(channels);
					break;
				}
			}
			catch (Exception ex)
			{
				error = ex;
				Logger.error("ChatClient", error.getMessage(), error);
			}
		}
		if(error != null)
		{
			this.listener.onError("無法連接到伺服器，有可能是目前網路狀況不佳或者伺服器掛掉了，請稍後再試。");
		}
	}
}
