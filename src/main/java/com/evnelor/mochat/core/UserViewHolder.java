/*
 * Per-row cache of a user list item's name, treasure and photo views, plus the view type it was
 * built for, so the adapter can tell whether a recycled row fits.
 */
package com.evnelor.mochat.core;

import android.widget.ImageView;
import android.widget.TextView;

public class UserViewHolder {
	
	final UserListAdapter adapter;
	public TextView nameView;
	public TextView treasureView;
	public ImageView photoView;
	
	public int viewType;
	
	public UserViewHolder(UserListAdapter adapter) {
		this.adapter = adapter;
	}

}
