/*
 * Turns the acknowledgement for a user lookup into ChatUserDetails. The id is the sender this
 * callback was created for, the display name is the trimmed text field, and the photo is set only
 * when that field is present and not null. Any parse failure is swallowed, and the listener is
 * then not called.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;
import org.json.JSONObject;

class TextMessageCallback implements AckCallback
{
	final ChatClient client;
	final String sender;
	final TextMessageListener listener;

	TextMessageCallback(ChatClient client, String sender, TextMessageListener listener)
	{
		this.client = client;
		this.sender = sender;
		this.listener = listener;
	}

	@Override
	public void onAck(JSONArray array)
	{
		try
		{
			JSONObject json = array.getJSONObject(0);
			ChatUserDetails user = new ChatUserDetails();
			user.id = sender;
			user.displayName = json.getString("text").trim();
			if (!json.isNull("photo"))
			{
				user.photoUrl = json.getString("photo");
			}
			this.listener.onUserInfo(user);
		}
		catch (Exception e)
		{
		}
	}
}
