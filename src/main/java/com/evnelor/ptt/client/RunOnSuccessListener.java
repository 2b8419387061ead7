/*
 * Runs the callback synchronously when the request matches. A non-match skips it, and any
 * exception from the callback propagates out of onMessage.
 */
package com.evnelor.ptt.client;

import com.evnelor.telnet.ExpectRequest;
import com.evnelor.telnet.MessageListener;

class RunOnSuccessListener implements MessageListener {
	final PttClient owner;
	final Runnable onSuccess;
	
	RunOnSuccessListener(PttClient owner, Runnable onSuccess) {
		this.owner = owner;
		this.onSuccess = onSuccess;
	}
	
	@Override
	public void onMessage(ExpectRequest request) {
		if (request.getMatched())
			onSuccess.run();
	}
}
