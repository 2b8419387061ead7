/*
 * Holds the state for one login, shared by the login listeners and LogoutOthersTask. ready starts
 * true, the other flags false and errorMessage null. Waiters wake through latch or trigger, and
 * the listeners that send hold lock.
 */
package com.evnelor.ptt.client;

import com.evnelor.log.AutoResetEvent;
import com.evnelor.log.ResettableLatch;

class LoginState {
	final PttClient owner;
	
	Object lock;
	public boolean ready;
	public boolean overloaded;
	public boolean blocked;
	public boolean logoutOthers;
	public boolean waitingKey;
	public String errorMessage;
	
	public ResettableLatch latch;
	public AutoResetEvent trigger;
	
	LoginState(PttClient owner) {
		this.owner = owner;
		
		lock = new Object();
		ready = true;
		overloaded = false;
		blocked = false;
		logoutOthers = false;
		waitingKey = false;
		errorMessage = null;
		latch = new ResettableLatch(false);
		trigger = new AutoResetEvent(false);
	}
}
