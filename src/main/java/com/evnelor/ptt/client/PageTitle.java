package com.evnelor.ptt.client;

/**
 * Holds a title fixed at construction; there is no setter.
 */
public class PageTitle {
	final PttClient owner;
	
	private String title;
	public String getTitle() {
		return title;
	}
	
	public PageTitle(PttClient owner, String title) {
		this.owner = owner;
		
		this.title = title;
	}
}
