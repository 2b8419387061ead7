/*
 * Holds reading state for one post: page, total pages, percent, selection and the read range.
 * reset restores the unloaded defaults.
 */
package com.evnelor.ptt.client;

public class PostState extends ScreenState {
	public int postId;
	public int totalPages;
	public int page;
	public int percent;
	public int selected;
	public int firstRead;
	public int lastRead;
	public boolean loaded;
	
	private transient boolean refreshing;
	public void setRefreshing(boolean value) {
		refreshing = value;
		// Only switching refresh on clears percent, selection and firstRead. Switching it off
		// changes no other field.
		if (refreshing) {
			percent = 0;
			selected = -1;
			firstRead = Integer.MAX_VALUE;
		}
	}	
	
	public PostState() {
		super(Screen.Post);
		postId = Integer.MAX_VALUE;
		reset();
		loaded = false;		
	}
	
	public void reset() {
		totalPages = -1;
		page = 0;
		selected = -1;
		firstRead = Integer.MAX_VALUE;
		lastRead = -1;
		percent = 0;
		setRefreshing(false);
		loaded = false;
	}
	
	@Override
	public String describe() {
		// With postId 7, page 1, totalPages 3 and percent 40, this gives "id: 7 page: 1/3(40%)".
		// While totalPages is -1 it gives just "id: 7".
		return totalPages != -1 ?
				String.format("id: %d page: %2$d/%3$d(%4$d%%)", postId, page, totalPages, percent) :
				"id: " + postId;
	}
}
