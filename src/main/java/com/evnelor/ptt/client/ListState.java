/*
 * Holds list state for a post or mail list screen. A new instance has no cursor or selection (-1),
 * top 0, anchor -1 and an empty filter.
 */
package com.evnelor.ptt.client;

public class ListState extends ScreenState {
	public String boardName;
	public int cursor;
	public int selectedIndex;
	public boolean loading;
	public int top;
	public int anchor;
	public String filter;
	
	public ListState() {
		this(Screen.PostList);
	}
	
	public ListState(Screen screen) {
		super(screen);
		
		// Any other screen throws IllegalArgumentException, e.g. new ListState(Screen.Post).
		if (screen != Screen.PostList && screen != Screen.MailList)
			throw new IllegalArgumentException();
		
		resetSelection();
		
		top = 0;
		anchor = -1;
		
		filter = "";
	}
	
	@Override
	public String describe() {
		return "["+ boardName + "] selected: " + selectedIndex;
	}
	
	/**
	 * Clears only cursor and selectedIndex to -1, leaving top, anchor and filter unchanged.
	 */
	public void resetSelection() {
		cursor = -1;
		selectedIndex = -1;
	}	
}
