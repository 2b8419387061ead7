package com.evnelor.mochat.core;

public abstract interface ChatRoomListener extends ChatCallback
{
	public abstract void onChannelsLoaded(ChannelInfo[] channels);

	public abstract void onChannelsUpdated(ChannelInfo[] channels);

	public abstract void onNamesLoaded(String[] names);

	public abstract void onUserAdded(String name, String message);

	public abstract void onUserRemoved(String name, String message);

	public abstract void onUserUpdated(String name, String oldName);
}
