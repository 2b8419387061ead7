/*
 * Acts only when the expect request matched: it turns off owner.ctrlKeepAlive, logs, and sends the
 * line "N" while holding state.lock. A failed send is swallowed.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;
import com.evnelor.log.Logger;

class AddBoardListener implements MessageListener {
	final PttClient owner;
	final LoginState state;
	
	AddBoardListener(PttClient owner, LoginState state) {
		this.owner = owner;
		this.state = state;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			owner.ctrlKeepAlive = false;
			Logger.debug(owner.logTag(), "Login - Add new board");
			synchronized (state.lock) {
				try { owner.sendLine("N"); }
				catch (Exception e) { }
			}
		}
	}
}
