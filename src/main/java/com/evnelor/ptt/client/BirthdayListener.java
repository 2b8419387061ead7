/*
 * On a matched request it logs and sends the line "N" inside state.lock, so this send is
 * serialised with the other listeners that lock it. Send errors are ignored.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class BirthdayListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	BirthdayListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			Logger.debug(owner.logTag(), "Login - Show birthday");
			synchronized (state.lock) {
				try { owner.sendLine("N"); }
				catch (Exception e) { }
			}
		}
	}
}
