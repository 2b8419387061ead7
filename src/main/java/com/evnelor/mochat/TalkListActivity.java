/*
 * Shows the conversation list and keeps it linked to the chat service. onCreate starts
 * MoTalkService with the Session from the "session" extra. onStart binds to the service and
 * registers a receiver for five message, error and status broadcasts, and onStop undoes both. New
 * messages reach the list through applyUpdate, while showError, setErrorStatus and hideError drive
 * the error bar. An app-bar button toggles a search bar whose text filters the list adapter.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.Session;
import com.evnelor.mochat.core.TalkEntry;
import com.evnelor.mochat.view.TalkEntryCallback;
import com.evnelor.mochat.view.TalkListView;
import com.evnelor.view.AppBar;

public class TalkListActivity extends BaseActivity implements TalkEntryCallback {
	EditText searchBar;

    TalkListView chatList;
    TextView errorMessage;
    boolean searchVisible;
    View errorContainer;

	// service related
	MoTalkBinder talkManager;
	private ServiceConnection motalkConnection;

	// receiver related
	MoTalkReceiver messageReceiver;

	private boolean initialized = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMenuEnabled(false);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.talk_list_activity);

		chatList = (TalkListView) findViewById(R.id.chatList);

        chatList.setCallback(this);

        errorContainer = findViewById(R.id.errorMessageContainer);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        searchBar = (EditText) findViewById(R.id.searchBar);
        setupSearchBar();

		hideError();
		// Started as well as bound, so the service keeps running after onStop unbinds it.
		startService(MoTalkService.createIntent(this, (Session) getIntent().getSerializableExtra("session")));
		MoChatApp.checkPlayServices(this, true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new connection is made on each start, so onStop unbinds the same object that was bound
		// here.
		motalkConnection = new TalkListServiceConnection(this);
		bindService(new Intent(this, MoTalkService.class), motalkConnection, Context.BIND_AUTO_CREATE);

        // Registered in onStart and unregistered in onStop, so these broadcasts are handled only
        // while the screen is visible.
        messageReceiver = MoTalkReceiver.register(this,
                new String[]{
                        "com.evnelor.mochat.motalk.action.on.message.received",
                        "com.evnelor.mochat.motalk.action.on.system.message.received",
                        "com.evnelor.mochat.motalk.action.on.error.exit",
                        "com.evnelor.mochat.motalk.action.on.error",
                        "com.evnelor.mochat.motalk.action.on.client.status.changed" },
                new TalkListListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(messageReceiver);
		unbindService(motalkConnection);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected boolean shouldShowActionBar(AppBar bar, View firstMenuItem) {
        // Ids 0, 1 and 2 are the action codes that onItemClick switches on.
        bar.addIconButton(0, R.drawable.ic_action_search, "搜尋");
        bar.addIconButton(1, R.drawable.new_message, "傳送訊息");
        bar.addMenuItem(2, "設定");
        return true;
    }

	@Override
	public void onItemClick(View view, int action) {
		// 0 toggles the search bar, 1 opens user search and 2 opens settings. Any other code does
		// nothing.
		switch (action) {
			case 1:
				startActivity(new Intent(this, UserSearchActivity.class));
				break;

			case 2:
				startActivity(new Intent(this, TalkSettingsActivity.class));
				break;

			case 0:
				showSearchBar(!isSearchVisible());
		}
	}

	/**
	 * Hides the search bar if it is shown, otherwise leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (isSearchVisible()) {
			showSearchBar(false);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The base class gets the first chance, and the list handles the item only if that returns
		// false.
		boolean success = super.onContextItemSelected(item);
		if (!success) {
			success = chatList.handleContextItem(item);
		}
		return success;
	}

    @Override
    public void onEntrySelected(TalkEntry entry) {
        // The entry's unread counter is cleared before the conversation opens.
        entry.unreadCount = 0;
        startActivity(TalkActivity.createIntent(this, entry.name));
    }

    @Override
    public void onEntryRemoved(TalkEntry entry) {
        // Uses talkManager, so the service must be bound when an entry is removed.
        talkManager.getClient().removeMessages(entry.name, false);
    }

	public void applyUpdate(TalkMessage message) {
		chatList.onMessageAdded(message);
	}

	void showError(String message) {
        errorContainer.setVisibility(View.VISIBLE);
		errorMessage.setText(message);
	}

	void setErrorStatus(int status) {
		// Status 3 or 4 turns the bar blue. Status 2 turns it green and hides it after 2000 ms.
		// Any other status turns it opaque red.
		if (status == 3 || status == 4)
			errorContainer.setBackgroundColor(0xff0080ff);
		else if (status == 2) {
			// new Handler() uses the calling thread's looper, so this must run on a looper thread
			// such as the UI thread. Only status 2 schedules the hide.
			new Handler().postDelayed(new HideViewTask(this), 2000L);
			errorContainer.setBackgroundColor(0xff01df01);
		}
		else
			errorContainer.setBackgroundColor(Color.RED);
	}

	void hideError() {
        errorContainer.setVisibility(View.GONE);
	}

	void showSearchBar(boolean show) {
		if (!show) {
			// Hiding clears the text first, so the next search starts empty.
			searchBar.setText("");
		}
		searchVisible= show;
		searchBar.setVisibility(show ? View.VISIBLE : View.GONE);
		searchBar.requestFocus();
		ShowKeyboard(searchBar);
	}

	boolean isSearchVisible() {
		return searchVisible;
	}

	void setupSearchBar() {
		searchBar.setOnKeyListener(new EnterKeyListener(this));
		searchBar.addTextChangedListener(new TalkListSearchWatcher(this));
	}

	void filterList() {
		String filterText = searchBar.getText().toString();

		// The adapter must implement Filterable or the cast throws. Filter.filter runs the
		// filtering asynchronously.
		Filterable chatAdapter = (Filterable) chatList.getAdapter();
		Filter filter = chatAdapter.getFilter();
		filter.filter(filterText);
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press that starts a gesture is checked, and only while the search bar has
        // focus.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && searchBar.isFocused()) {
            Rect r = new Rect();
            searchBar.getGlobalVisibleRect(r);
            // A press outside the bar's visible rectangle drops its focus and hides the soft
            // keyboard.
            if (!r.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                searchBar.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            }
        }

        // The event is always passed on, so the tap still reaches the view that was touched.
        return super.dispatchTouchEvent(ev);
    }
}
