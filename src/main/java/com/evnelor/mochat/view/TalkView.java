/*
 * ListView for a one-to-one conversation. It loads stored history for the target user in batches,
 * oldest first at the top, fetching more as the user scrolls near the top and keeping the visible
 * row in place. It adds live messages through the adapter's sorted insert. Long-press and tap
 * handling give a copy action for any message and add extra menu items for hidden messages.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnelor.log.MiscUtils;
import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageStore;

public class TalkView extends ListView implements View.OnCreateContextMenuListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	
	ChannelInfo owner;
	/**
	 * The conversation partner; its name is the key used to load history from the store.
	 */
	ChannelInfo target;
	
	MessageStore messageStore;
	
	TalkMessageAdapter adapter;
	
	/**
	 * True only while loadHistory passes a batch of older messages to the adapter.
	 */
	boolean prepending = false;
	
	TalkViewMarker callback;
	
	public void setOwner(ChannelInfo owner) {
		this.owner = owner;
	}
	
	public ChannelInfo getOwner() {
		return owner;
	}
	
	public void setTarget(ChannelInfo target) {
		this.target = target;
	}
	
	public ChannelInfo getTarget() {
		return target;
	}
	
	/**
	 * The target must be set before this call, because loading the first batch of 20 uses
	 * target.name. The history flag is reset so a new store can load again.
	 */
	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
		noMoreHistory = false;
		adapter.clearMessages();
		adapter.notifyDataSetChanged();
		loadHistory(20);
	}
	
	public TalkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupAdapter();
	}
	
	public TalkView(Context context) {
		this(context, null);
	}
	
	public TalkView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}
	
	public void setCallback(TalkViewMarker callback) {
		this.callback = callback;
	}

	private void setupAdapter() {
		if (isInEditMode())
			return;
		
		adapter = new TalkMessageAdapter(this, getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
		setOnScrollListener(this);
		
		// Dividers are removed entirely, so rows must supply their own spacing.
		setDividerHeight(0);
		setDivider(null);
	}

	TalkMessage contextMessage = null;
	public TalkMessage getContextMessage() {
		return contextMessage;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		// Id 0x0F00 is offered for every message. Hidden messages also get 0x0F01 and 0x0F02,
		// which handleContextItem does not handle, so those return false there.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		contextMessage = (TalkMessage)adapter.getItem(info.position);
		menu.setHeaderTitle(contextMessage.text);
		menu.add(0, 0x0F00, 0, "複製訊息");
		if (contextMessage.hidden) {
			menu.add(0, 0x0F01, 0, "刪除訊息");
			menu.add(0, 0x0F02, 0, "重新傳送");
		}
	}
	
	/**
	 * @return whether the item is handled
	 */
	public boolean handleContextItem(MenuItem item) {
		// The saved message is cleared before the id is checked, so one long press is handled at
		// most once.
		if (contextMessage != null) {
			TalkMessage message = contextMessage;
			contextMessage = null;
			
			if (item.getItemId() == 0x0F00) {
				MiscUtils.copyToClipboard(message.text);
				return true;
			}
		}
		return false;
	}
	
	boolean touching;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touching = false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Set once the store returns an empty batch; only setMessageStore clears it.
	 */
	boolean noMoreHistory;
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// For example, with 10 visible rows and the first at position 3, 20 older messages are
		// requested. This fires on every scroll callback near the top until the store returns
		// nothing.
		if (firstVisibleItem < visibleItemCount) {
			loadHistory(visibleItemCount * 2);
		}
	}
	
	void loadHistory(int count) {
		if (messageStore == null)
			return;
		if (noMoreHistory)
			return;
		
		// The oldest loaded message's id is the anchor, and null means nothing is loaded yet.
		String id = adapter.getCount() > 0 ? ((TalkMessage)adapter.getItem(0)).id : null;
		TalkMessage[] messages = messageStore.loadMessages(target.name, id, count);
		// An empty batch ends history loading for this store.
		noMoreHistory = messages.length == 0;

		// nothing older to load.
		if (noMoreHistory)
			return;
		
		prepending = true;
		for (TalkMessage m : messages) {
			adapter.addMessage(m);
		}

		prepending = false;
		adapter.notifyDataSetChanged();
		
		// keep the previously first visible item in place.
		int current = getFirstVisiblePosition();
		// For example, with position 0 at the top and 20 messages loaded, the same row is now at
		// position 20 and is reselected at its old top offset.
		int item = current + messages.length;
		View view = getChildAt(0);
		int offset = view != null ? view.getTop() : 0;
		setSelectionFromTop(item, offset);
	}
	
	/**
	 * Add a message.
	 */
	public void addMessage(TalkMessage message) {
		// Live messages go through a sorted insert rather than the history path, and prepending
		// stays false.
		adapter.insertMessageSorted(message);
	}
	
	public void replaceMessage(TalkMessage oldMessage, TalkMessage newMessage) {
		adapter.replaceMessage(oldMessage, newMessage);
	}
	
	public void removeMessage(TalkMessage message) {
		adapter.removeMessage(message);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TalkMessage message = (TalkMessage) adapter.getItem(position);
		// Tapping a hidden message opens its context menu, so its extra items are one tap away.
		if (message != null && message.hidden) {
			this.showContextMenuForChild(view);
		}
	}
	
	/**
	 * Rebinds the rows without reloading anything from the store.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	
}
