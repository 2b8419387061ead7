/*
 * Names the client's screens, each with an integer code equal to its declaration position.
 * toString returns the constant's name.
 */
package com.evnelor.ptt.client;

public enum Screen {
	Main(0),
	Favorite(1),
	Class(2),
	None(3),
	PostList(4),
	Post(5),
	Hot(6),
	FolderInFavorite(7),
	BoardList(8),
	PostEdit(9),
	Recent(10),
	MailList(11),
	MailMenu(12),
	AllBoardSearch(13),
	Login(14),
	Marrow(15)
	;
	
	/**
	 * Kept in code order, so ALL[c] is the screen with code c; for example, ALL[5] is Post.
	 */
	private static final Screen[] ALL = {
		Main, Favorite, Class, None, PostList, Post, Hot, FolderInFavorite,
		BoardList, PostEdit, Recent, MailList, MailMenu, AllBoardSearch, Login, Marrow
	};
	
	private int code;

	Screen(int code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return name();
	}
}
