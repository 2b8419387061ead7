/*
 * Kinds of chat message, each carrying a numeric code from 0 to 2.
 */
package com.evnelor.mochat.core;

public enum MessageType
{
	MessageType_Text(0),
	MessageType_PrivateText(1),
	MessageType_Announcement(2);

	private int value;

	private MessageType(int value)
	{
		this.value = value;
	}
}
