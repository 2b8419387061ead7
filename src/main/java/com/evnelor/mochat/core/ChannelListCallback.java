/*
 * Receives either the fetched channel names or a user-facing error message.
 */
package com.evnelor.mochat.core;

public interface ChannelListCallback
{
	void onError(String reason);
	void onChannels(String[] channels);
}
