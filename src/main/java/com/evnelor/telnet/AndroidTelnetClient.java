/*
 * Extends ClientWorker for a PttClient and keeps an Android Context and a ready flag; completeWork
 * only defers to the base and is final.
 */
package com.evnelor.telnet;

import android.content.Context;

import com.evnelor.ptt.client.PttClient;

public class AndroidTelnetClient extends ClientWorker{

	public AndroidTelnetClient(PttClient ch, Context ctx) {
		super(ch);
		context = ctx;
		// Starts true, and nothing clears it.
		ready = true;
	}
	Context context;
	
	public boolean ready;
	@Override
	protected final void completeWork(TaskOutcome task) {
		super.completeWork(task);
	}
	
	
}
