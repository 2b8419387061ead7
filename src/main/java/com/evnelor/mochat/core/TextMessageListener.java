/*
 * Receives the user details resolved by TextMessageCallback.
 */
package com.evnelor.mochat.core;

public abstract interface TextMessageListener
{
	public abstract void onUserInfo(ChatUserDetails details);
}
