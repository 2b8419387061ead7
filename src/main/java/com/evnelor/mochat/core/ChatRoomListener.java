/*
 * Extends ChatCallback with chat room events: the full user list, users entering or leaving, and
 * user, private and system messages.
 */
package com.evnelor.mochat.core;

public abstract interface ChatRoomListener extends ChatCallback
{
	public abstract void onUserList(ChannelInfo[] users);

	public abstract void onUsersEntered(ChannelInfo[] users);

	public abstract void onUsersLeft(String[] names);

	public abstract void onUserMessage(String name, String message);

	public abstract void onPrivateMessage(String name, String message);

	public abstract void onSystemMessage(String name, String message);
}
