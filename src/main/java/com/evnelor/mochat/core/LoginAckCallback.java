/*
 * Handles the server's acknowledgement of a login. A non-null first element is a failure message
 * for the client, and a null one starts the session.
 */
package com.evnelor.mochat.core;

import com.evnelor.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

class LoginAckCallback implements AckCallback
{
	final ChatClientBase client;

	LoginAckCallback(ChatClientBase client)
	{
		this.client = client;
	}

	@Override
	public void onAck(JSONArray result)
	{
		try
		{
			// index 0 holds the error text; it is null when login succeeded.
			if (!result.isNull(0))
			{
				String message = result.getString(0);
				this.client.onLoginFailed(message);
				return;
			}
			else
			{
				this.client.startSession();
			}
		}
		catch (JSONException e)
		{
		}
		// Also reached after startSession and when the result cannot be read as JSON.
		Logger.debug("ChatClientBase", "Login pass");
	}
}
