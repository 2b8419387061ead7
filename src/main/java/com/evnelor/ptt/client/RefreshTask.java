/*
 * Runs owner.receiveLoop on whatever thread executes this task.
 */
package com.evnelor.ptt.client;

class RefreshTask implements Runnable {
	final PttClient owner;
	
	RefreshTask(PttClient owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.receiveLoop();
	}
}
