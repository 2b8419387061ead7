/*
 * On a match it sends "Y" through sendText rather than sendLine, taking no lock. Any exception
 * from the send is dropped.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class ConfirmListener implements MessageListener {
	final PttClient owner;
	
	ConfirmListener(PttClient owner) {
		this.owner = owner;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched()) {
			try { owner.sendText("Y"); }
			catch (Exception e) { }
		}
	}
}
