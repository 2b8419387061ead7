/*
 * ListView for the channel chat log. It owns a ChatViewAdapter and passes it incoming messages
 * through addMessage. Trimming of old messages is allowed only while the list sits at its last row
 * and is not being touched. It tracks the owner name and a shared name-to-user map that the
 * adapter reads when binding rows. On a long press it records the message and builds a context
 * menu, and on a tap it forwards any message that is not an announcement to the registered
 * callback.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.ChatMessage;
import com.evnelor.mochat.core.MessageType;

import java.util.HashMap;

public class ChatView extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	
	/**
	 * Must be set before text or private messages are bound, because the adapter looks senders up
	 * in it by exact name.
	 */
	HashMap<String, ChannelInfo> userMap;
	
	ChatViewAdapter adapter;
	String owner;
	/**
	 * The adapter's constructor sets this to 100, so a setMaxMessage call only takes effect after
	 * construction.
	 */
	int maxMessage;
	MessageClickListener callback;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	boolean touching;
	
	public void setUserMap(HashMap<String, ChannelInfo> userMap) {
		this.userMap = userMap;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setMaxMessage(int maxMessage) {
		this.maxMessage = maxMessage;
	}

	public ChatView(Context context) {
		this(context, null);
	}

	public ChatView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupAdapter();
	}
	
	public void setCallback(MessageClickListener callback) {
		this.callback = callback;
	}

	/**
	 * In the layout editor no adapter or listeners are installed, so adapter stays null there.
	 */
	private void setupAdapter() {
		if (isInEditMode())
			return;
		
		adapter = new ChatViewAdapter(this, getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
	}

	/**
	 * The message under the last long press, kept so the menu-item handler can read it later.
	 */
	ChatMessage contextMessage = null;
	public ChatMessage getContextMessage() {
		return contextMessage;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		// Item ids: 0 for any message. For text and private text, 2 and 1 only when the sender is
		// not the owner, 4 always, 3 always, and 5 only for others' messages.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		contextMessage = (ChatMessage)adapter.getItem(info.position);
		menu.setHeaderTitle(contextMessage.sender + ": " + contextMessage.text);
		menu.add(0, 0, 0, "複製訊息");
		if (contextMessage.type == MessageType.MessageType_Text || contextMessage.type == MessageType.MessageType_PrivateText) {
			if (!contextMessage.sameName(getOwner())) {
				// non-owner.
				menu.add(0, 2, 0, "複製使用者ID");
				menu.add(0, 4, 0, "貼上使用者ID");
				menu.add(0, 1, 0, "檢舉使用者");
			} else {
				// owner
				menu.add(0, 4, 0, "貼上使用者ID");
			}
			menu.add(0, 3, 0, "查詢使用者資訊");
			if (!contextMessage.sameName(getOwner())) {
				menu.add(0, 5, 0, "喜歡");
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
		}
		return super.onTouchEvent(event);
	}

	public void addMessage(String sender, String receiver, String text,
			MessageType type) {
		ChatMessage message = new ChatMessage();
		message.sender = sender;
		message.receiver = receiver;
		message.text = text;
		message.type = type;
		
		// prevent trimming messages if touching in the view.
		boolean atBottom = getLastVisiblePosition() == getCount() - 1;
		adapter.setTrimEnabled(atBottom && !touching);
		adapter.addMessage(message);
		// Trimming is turned back on right away, so the relaxed setting lasts for just this one
		// message.
		adapter.setTrimEnabled(true);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatMessage message = (ChatMessage) adapter.getItem(position);
		// Announcements are never passed to the callback.
		if (message.type != MessageType.MessageType_Announcement) {
			if (callback != null) {
				callback.onMessageClick(message);
			}
		}
	}

	
}
