/*
 * Serializable snapshot of the login username, password and mode, filled by
 * ChatClientBase.startSession; toString shows only the username.
 */
package com.evnelor.mochat.core;

import java.io.Serializable;

public class Session implements Serializable
{
	public String username;
	public String password;
	public int mode;

	public Session()
	{
	}

	@Override
	public String toString()
	{
		return "Session:" + username;
	}
}
