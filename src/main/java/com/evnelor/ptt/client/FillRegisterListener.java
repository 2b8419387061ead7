/*
 * On a match it clears owner.ctrlKeepAlive, sets owner.retryLogin, logs, and sends "N" under
 * state.lock. Send failures are ignored.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class FillRegisterListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	FillRegisterListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			owner.ctrlKeepAlive = false;
			// Of the listeners here, only this one sets retryLogin.
			owner.retryLogin = true;
			Logger.debug(owner.logTag(), "Login - Fill register");
			synchronized (state.lock) {
				try { owner.sendLine("N"); }
				catch (Exception e) { }
			}
		}
	}
}
