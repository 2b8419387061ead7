package com.evnelor.mochat.core;

import android.annotation.SuppressLint;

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
		return this.sender.toLowerCase().equals(name.toLowerCase());
	}
}
