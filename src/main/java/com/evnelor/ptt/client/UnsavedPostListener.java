/*
 * On a match it logs and, under state.lock, sends three backspace characters followed by "Q" as
 * one line. Failures are swallowed, and non-matches are ignored.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class UnsavedPostListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	UnsavedPostListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			Logger.debug(owner.logTag(), "Login - Has post not saved");
			synchronized (state.lock) {
				try { owner.sendLine("\b\b\bQ"); }
				catch (Exception e) { }
			}
		}
	}
}
