/*
 * Login screen state carrying mode, port, user id, password and a connected flag, each copied from
 * the constructor into public mutable fields.
 */
package com.evnelor.ptt.client;

public class LoginRequest extends ScreenState {
	public int mode;
	public int port;
	public String userId;
	public String password;
	public boolean connected;
	
	public LoginRequest(int mode, int port, String userId, String password, boolean connected) {
		super(Screen.Login);
		
		this.mode = mode;
		this.port = port;
		this.userId = userId;
		this.password = password;
		this.connected = connected;
	}
}
