/*
 * On a matched request it logs and sends lowercase "n" under state.lock. A non-match does nothing,
 * and a failing send is swallowed.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class DeleteErrorsListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	DeleteErrorsListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			Logger.debug(owner.logTag(), "Login - Delete login errors?");
			synchronized (state.lock) {
				try { owner.sendLine("n"); }
				catch (Exception e) { }
			}
		}
	}
}
