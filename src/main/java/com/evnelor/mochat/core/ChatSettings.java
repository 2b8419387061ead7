/*
 * Process-wide singleton that stores chat preferences in a private SharedPreferences file, with
 * each value serialized to a JSON string by Gson. Writes go through setIfChanged, which stages
 * them into one shared editor, and commit persists them. The typed getters and setters wrap these
 * calls with defaults, and a static lock serializes all access to prefs and the editor.
 */
package com.evnelor.mochat.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.evnelor.app.MoApplication;

public class ChatSettings
{
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	Context context;
	Gson gson;

	static ChatSettings instance;
	final static Object lock = new Object();

	public static synchronized ChatSettings getInstance()
	{
		if(instance == null)
			instance = new ChatSettings(MoApplication.getInstance());
		return instance;
	}

	private ChatSettings(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE);
		editor = prefs.edit();
		gson = new Gson();
	}

	/**
	 * Returns true when the key is absent or its stored JSON differs, and stages the new JSON only
	 * in that case; nothing is saved until commit. For example, setting 100 when "100" is already
	 * stored returns false and stages nothing.
	 */
	public boolean setIfChanged(String key, Object value)
	{
		boolean changed = false;
		synchronized (lock)
		{
			changed = true;
			String json = gson.toJson(value);
			if(prefs.contains(key))
			{
				if (!prefs.getString(key, "").equals(json))
				{
					editor.putString(key, json);
				}
				else
				{
					changed = false;
				}
			}
			else
			{
				editor.putString(key, json);
			}
		}

		return changed;
	}

	/**
	 * Returns defValue when the key is missing or its JSON cannot be parsed into tClass. Returns
	 * null when the stored string is null.
	 */
	public <T> T getValue(String key, T defValue, Class<T> tClass)
	{
		synchronized (lock)
		{
			if (prefs.contains(key))
			{
				T result;
				String json = prefs.getString(key, null);
				if (json == null)
					return null;

				try
				{
					result = gson.fromJson(json, tClass);
				}
				catch (Exception ex)
				{
					return defValue;
				}

				return result;
			}
			return defValue;
		}
	}

	public void commit()
	{
		synchronized (lock)
		{
			editor.commit();
		}
	}

	/**
	 * Whether websocket is used as transport protocol
	 */
	public boolean isUseWebSocket()
	{
		return getValue("useWebSocket", false, boolean.class);
	}
	public void setUseWebSocket(boolean value)
	{
		if(setIfChanged("useWebSocket", value))
			commit();
	}

	/**
	 * Gets the max number of history messages.
	 */
	public int getMaxHistoryMessages()
	{
		return getValue("maxHistoryMessages", 100, int.class);
	}
	public void setMaxHistoryMessages(int value)
	{
		if(setIfChanged("maxHistoryMessages", value))
			commit();
	}

	/**
	 * Delay before disconnecting after the client application paused.
	 */
	public int getDisconnectAfterPause()
	{
		return getValue("disconnectAfterPause", 10, int.class);
	}
	public void setDisconnectAfterPause(int value)
	{
		if (setIfChanged("disconnectAfterPause", value))
			commit();
	}
}
