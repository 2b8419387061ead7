/*
 * First marks login ready and signals state.latch, then acts on result.value. Null sets
 * logoutOthers and fires state.trigger, true sends "y", and false sends "n".
 */
package com.evnelor.ptt.client;

import com.evnelor.log.Holder;
import com.evnelor.log.Logger;

class LogoutOthersTask implements Runnable {
	final PttClient owner;
	final LoginState state;
	final Holder result;
	
	LogoutOthersTask(PttClient owner, LoginState state, Holder result) {
		this.owner = owner;
		this.state = state;
		this.result = result;
	}
	
	@Override
	public void run() {
		try {
			state.ready = true;
			state.latch.signal();
			if (result.value == null) {
				state.logoutOthers = true;
				state.trigger.set();
			}
			else if ((Boolean)result.value) {
				Logger.debug(owner.logTag(), "Login - Logout others");
				owner.sendLine("y");
			}
			else {
				Logger.debug(owner.logTag(), "Login - Dont Logout others");
				owner.sendLine("n");
			}
		}
		catch (Exception e) { }
	}
}
