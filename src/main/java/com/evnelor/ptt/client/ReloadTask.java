/*
 * Sends one keep-alive through the owner each time it runs.
 */
package com.evnelor.ptt.client;

class ReloadTask implements Runnable {
	final PttClient owner;
	
	ReloadTask(PttClient owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.sendKeepAlive();
	}
}
