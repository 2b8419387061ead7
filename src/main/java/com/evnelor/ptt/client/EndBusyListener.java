/*
 * On a match it sets state.ready to false and signals state.latch, so a waiter on the latch sees
 * login as not ready.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class EndBusyListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	EndBusyListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			state.ready = false;
			state.latch.signal();
		}
	}
}
