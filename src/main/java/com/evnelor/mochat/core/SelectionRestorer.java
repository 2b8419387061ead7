/*
 * Runnable that restores a list view's saved scroll position and top offset, then sets the saved
 * position back to -1 so a later run does nothing.
 */
package com.evnelor.mochat.core;

class SelectionRestorer implements Runnable {
	
	final ChatUserListView listView;
	
	SelectionRestorer(ChatUserListView listView) {
		this.listView = listView;
	}

	@Override
	public void run() {
		if (listView.savedPosition != -1) {
			listView.setSelectionFromTop(listView.savedPosition, listView.savedTop);
			listView.savedPosition = -1;
		}
	}
	
}
