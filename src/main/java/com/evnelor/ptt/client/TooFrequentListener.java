/*
 * On a match it logs, marks login ready and blocked, stores an error text in state.errorMessage,
 * and then wakes waiters on both state.latch and state.trigger.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class TooFrequentListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	TooFrequentListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			Logger.debug(owner.logTag(), "Login - Login too frequently");
			state.ready = true;
			state.blocked = true;
			state.errorMessage = "登入太過頻繁，請稍後再試！";
			state.latch.signal();
			state.trigger.set();
		}
	}
}
