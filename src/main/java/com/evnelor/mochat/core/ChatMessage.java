package com.evnelor.mochat.core;

import android.annotation.SuppressLint;

/**
 * receiver is set for a private message only (null otherwise).
 */
public class ChatMessage
{
	public String receiver;
	public String sender;
	public String text;

	public MessageType type;

	public boolean isPrivateText()
	{
		return type == MessageType.MessageType_PrivateText;
	}

	@SuppressLint("DefaultLocale")
	public boolean sameName(String name)
	{
		return this.sender.toLowerCase().equals(name.toLowerCase());
	}
}
