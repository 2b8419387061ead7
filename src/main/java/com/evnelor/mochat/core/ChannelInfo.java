package com.evnelor.mochat.core;

public class ChannelInfo
{
	public String name;
	public String description;
	public String topic;
	public int level;

	public ChannelInfo()
	{
	}
}
