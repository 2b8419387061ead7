/*
 * Holds a caller-set enabled flag and a pending flag that starts false.
 */
package com.evnelor.ptt.client;

public class LoginOption {
	final PttClient owner;
	
	public boolean enabled;
	public boolean pending;
	
	public LoginOption(PttClient owner, boolean enabled) {
		this.owner = owner;
		
		this.enabled = enabled;
		this.pending = false;
	}
}
