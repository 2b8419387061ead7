/*
 * One outgoing event with its arguments and acknowledgement callback, held in an outgoing queue.
 */
package com.evnelor.mochat.core;

class PendingEmit
{
	String event;
	Object[] args;
	AckCallback callback;
}
