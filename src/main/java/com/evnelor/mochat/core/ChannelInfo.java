/*
 * Plain mutable record describing one channel entry: its name, photo, treasure and gender.
 */
package com.evnelor.mochat.core;

public class ChannelInfo
{
	public String name;
	public String photoUrl;
	public String treasure;
	public int gender;

	public ChannelInfo()
	{
	}
}
