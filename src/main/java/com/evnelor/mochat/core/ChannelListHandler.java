package com.evnelor.mochat.core;

import java.util.HashSet;

/**
 * Fills ChannelCache with a new set each time; earlier names are dropped.
 */
final class ChannelListHandler implements ChannelListCallback
{
    @Override
    public void onChannels(String[] names) {
        ChannelCache.loaded = true;
        ChannelCache.channels = new HashSet<String>();
        for (int i = 0; i < names.length; i++) {
            ChannelCache.channels.add(names[i]);
        }
    }

    @Override
    public void onError(String err) {
    }
}
