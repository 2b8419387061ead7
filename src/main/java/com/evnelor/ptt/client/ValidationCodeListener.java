/*
 * On a match it clears owner.ctrlKeepAlive, sets owner.ready (the client's flag, not state.ready),
 * logs, and sends an empty line under state.lock, ignoring any send exception.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class ValidationCodeListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	ValidationCodeListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			owner.ctrlKeepAlive = false;
			owner.ready = true;
			Logger.debug(owner.logTag(), "Login - Enter validation code?");
			synchronized (state.lock) {
				try { owner.sendLine(""); }
				catch (Exception e) { }
			}
		}
	}
}
