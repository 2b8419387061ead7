package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class MarkDoneListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	MarkDoneListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		// Only sets overloaded; it never clears it or wakes waiters.
		if (request.getMatched()) state.overloaded = true;
	}
}
