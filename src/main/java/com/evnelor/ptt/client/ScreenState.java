/*
 * Base for per-screen state. Each instance takes an id from a static counter, and toString joins
 * the id, the screen and the subclass's describe text.
 */
package com.evnelor.ptt.client;

public class ScreenState {
	private static int nextId = 0;
	
	public int id = nextId ++;
	public Screen screen;
	
	protected ScreenState() { }
	
	public ScreenState(Screen screen) {
		this();
		this.screen = screen;
	}
	
	@Override
	public String toString() {
		return "#" + id + " [" + screen.toString() + "] " + describe();
	}
	
	public String describe() {
		return "";
	}
}
