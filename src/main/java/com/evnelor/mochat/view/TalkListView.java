/*
 * ListView of conversation entries taken from a MessageStore. It reloads the whole list from the
 * store on every refresh or added message. A tap passes the entry to the callback. A long press
 * records the entry and offers a single menu item, id 0, which handleContextItem turns into a
 * confirmation dialog.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnelor.log.DialogHelper;
import com.evnelor.mochat.core.MessageStore;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.TalkEntry;

/**
 * 對話紀錄.
 *
 */
public class TalkListView extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {
	
	MessageStore messageStore;
	TalkListAdapter adapter;
	TalkEntryCallback callback;
	/**
	 * Set when the context menu is built and cleared on the next handleContextItem call.
	 */
	TalkEntry contextEntry = null;
	boolean touching;
	
	public TalkListView(Context context) {
		this(context, null);
	}
	public TalkListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}
	public TalkListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setupAdapter();
	}
	
	public void setCallback(TalkEntryCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * The store must be non-null here, because its entries are loaded into the adapter at once.
	 */
	public void setMessageStore(MessageStore messageStore) {
		this.messageStore = messageStore;
		adapter.setItems(messageStore.getTalkEntries());
	}

	private void setupAdapter() {
		adapter = new TalkListAdapter(getContext());
		setAdapter(adapter);
		setOnItemClickListener(this);
		setOnCreateContextMenuListener(this);
	}

	public TalkEntry getContextEntry() {
		return contextEntry;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		contextEntry = (TalkEntry)adapter.getItem(info.position);
		menu.setHeaderTitle(contextEntry.name);
		menu.add(0, 0, 0, "刪除對話");
	}
	
	/**
	 * @return whether the item is handled
	 */
	public boolean handleContextItem(MenuItem item) {
		// The saved entry is cleared before the id is checked, so each long press is handled at
		// most once, and any other id returns false.
		if (contextEntry != null) {
			TalkEntry entry = contextEntry;
			contextEntry = null;
			
			if (item.getItemId() == 0) {
				// Item 0 only opens the confirmation dialog; the listener is given this view and
				// the entry.
				DialogHelper.showDialog(getContext(), "確定要刪除與" + entry.name + "的所有對話", "哎唷！", DialogHelper.OK | DialogHelper.CANCEL, new DeleteEntryClickListener(this, entry));
				return true;
			}
		}
		return false;
	}
	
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
	 * The message itself is not used; the whole entry list is reloaded from the store.
	 */
	public void onMessageAdded(TalkMessage message) {
		if (messageStore != null) {
			refresh();
		}
	}
	
	public void refresh() {
		if (messageStore != null) {
			adapter.setItems(messageStore.getTalkEntries());
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TalkEntry entry = (TalkEntry)adapter.getItem(position);
		if (callback != null) {
			callback.onEntrySelected(entry);
		}
	}

	
}
