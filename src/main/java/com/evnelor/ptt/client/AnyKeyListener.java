/*
 * Copies the match result into state.waitingKey and logs on every call. On a match it also marks
 * login ready, signals state.latch and sets state.trigger.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class AnyKeyListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	AnyKeyListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		Logger.debug(owner.logTag(), "Login - Wait for press any key to continue");
		// This runs on a non-match too, so a miss resets waitingKey to false.
		state.waitingKey = request.getMatched();
		if (state.waitingKey) {
			state.ready = true;
			state.latch.signal();
			state.trigger.set();
		}
	}
}
