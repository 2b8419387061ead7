/*
 * On a match it sets state.ready to true and signals state.latch. Unlike AnyKeyListener, it does
 * not fire the trigger.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class StartBusyListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	StartBusyListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			state.ready = true;
			state.latch.signal();
		}
	}
}
