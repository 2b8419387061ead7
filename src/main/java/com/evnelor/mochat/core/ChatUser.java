package com.evnelor.mochat.core;

public class ChatUser
{
	public String name;
	public String photoUrl;
	public String treasure;
	public int gender;

	public ChatUser()
	{
	}
}
