/*
 * Handles the server's reply to the config event. When the server is enabled and lists 5 in
 * supportedVersion, it triggers sendLogin; otherwise it shows a status message. A malformed reply,
 * including one missing the timestamp or version field, is reported as a login failure.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigCallback implements AckCallback
{
	final ChatClientBase client;

	ConfigCallback(ChatClientBase client)
	{
		this.client = client;
	}

	@Override
	public void onAck(JSONArray jsonArray)
	{
		try
		{
			JSONObject result = jsonArray.getJSONObject(0);
			long timestamp = result.getLong("timestamp");
			int serverVersion = result.getInt("version");
			boolean enabled = result.getBoolean("enabled");
			JSONArray supportVersions = result.getJSONArray("supportedVersion");
			if (enabled)
			{
				boolean supported = false;
				for (int i = 0; i < supportVersions.length(); i++)
				{
					if (supportVersions.getInt(i) == 5)
					{
						supported = true;
						break;
					}
				}
				if (supported)
				{
					client.sendLogin();
				}
				else
				{
					client.listener.showStatus("請更新Mo PTT至最新版本才能繼續使用這項功能哦！");
				}
			}
			else
			{
				client.listener.showStatus("抱歉伺服器目前關閉中無法使用");
			}
		}
		catch (JSONException e)
		{
			client.onLoginFailed(e.getMessage());
		}
	}
}
