package com.evnelor.ptt.client;

/**
 * Holds the screen text fixed at construction; there is no setter.
 */
public class PageTitle {
	final PttClient owner;
	
	private String text;
	public String getText() {
		return text;
	}
	
	public PageTitle(PttClient owner, String text) {
		this.owner = owner;
		
		this.text = text;
	}
}
