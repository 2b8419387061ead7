package com.evnelor.mochat.core;

import android.annotation.SuppressLint;

/**
 * text is the author, sender the receiver of a private message (null otherwise), channel the body.
 */
public class ChatMessage
{
	public String sender;
	public String text;
	public String channel;

	public MessageType type;

	public boolean isPrivateText()
	{
		return type == MessageType.MessageType_PrivateText;
	}

	@SuppressLint("DefaultLocale")
	public boolean sameName(String name)
	{
		return this.text.toLowerCase().equals(name.toLowerCase());
	}
}
