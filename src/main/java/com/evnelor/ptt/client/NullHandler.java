/*
 * isEnabled always returns false, and onDetach does nothing.
 */
package com.evnelor.ptt.client;

public class NullHandler {
	public boolean isEnabled() { return false; }
	
	public void onDetach() { }	
}
