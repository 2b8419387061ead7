/*
 * Behaves like EndBusyListener: a match sets state.ready to false and signals state.latch. A
 * non-match changes nothing.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class EndBusyRetryListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	EndBusyRetryListener(PttClient owner, LoginState state) {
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
