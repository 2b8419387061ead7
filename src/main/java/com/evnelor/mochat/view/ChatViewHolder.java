/*
 * Per-row cache of a chat row's views, plus the message type the row was inflated for. Fields the
 * layout lacks stay null, as the private-message row does for its action, treasure and
 * photo-container views.
 */
package com.evnelor.mochat.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.mochat.core.MessageType;

public class ChatViewHolder {
	
	final ChatViewAdapter adapter;
	public MessageType messageType;
	public TextView senderView;
	public TextView actionView;
	public TextView messageView;
	public View container;
	public TextView treasureView;
	public ImageView photoView;
	public View photoContainer;
	
	public ChatViewHolder(ChatViewAdapter adapter) {
		this.adapter = adapter;
	}

}
