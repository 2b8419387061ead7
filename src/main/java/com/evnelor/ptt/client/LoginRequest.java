package com.evnelor.ptt.client;

public class LoginRequest extends ScreenState {
	public int mode;
	public int flags;
	public String userId;
	public String password;
	public boolean rememberMe;
	
	public LoginRequest(int mode, int flags, String userId, String password, boolean rememberMe) {
		// Always tagged Screen.Login; its id comes from the counter shared by all ScreenState
		// subclasses.
		super(Screen.Login);
		
		this.mode = mode;
		this.flags = flags;
		this.userId = userId;
		this.password = password;
		this.rememberMe = rememberMe;
	}
}
