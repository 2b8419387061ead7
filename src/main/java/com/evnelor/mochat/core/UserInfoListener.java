package com.evnelor.mochat.core;

public abstract interface UserInfoListener
{
	public abstract void onUserInfo(ChatUserDetails details);
}
