package com.evnelor.mochat.core;

import java.util.HashSet;

/**
 * Fills ChatClient.channels with a new set each time; earlier names are dropped.
 */
final class ChannelListHandler implements ChannelListCallback
{
    @Override
    public void onChannels(String[] names) {
        ChatClient.initialized = true;
        ChatClient.channels = new HashSet<String>();
        for (int i = 0; i < names.length; i++) {
            ChatClient.channels.add(names[i]);
        }
    }

    @Override
    public void onError(String err) {
    }
}
