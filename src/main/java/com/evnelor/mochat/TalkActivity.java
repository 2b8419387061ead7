/*
 * Conversation screen for the single peer named by the "target" extra. onCreate builds the views.
 * onStart binds MoTalkService, registers a receiver for message and exit broadcasts, and clears
 * that peer's notification; onStop undoes the binding and the receiver. Every client call goes
 * through serviceBinder. Sending checks length and line count, builds an outgoing TalkMessage, and
 * then sendMessage shows it, stores it, arms a 30-second failure task and hands it to the client.
 * The menu button's context menu offers block or unblock, and the chat view's message items can
 * delete or resend.
 */
package com.evnelor.mochat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelor.log.DialogHelper;
import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageStore;
import com.evnelor.mochat.core.TalkClient;
import com.evnelor.mochat.view.TalkView;
import com.evnelor.mochat.view.TalkViewMarker;
import com.evnelor.view.ApplicationBarIconButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class TalkActivity extends BaseActivity implements TalkViewMarker {
	EditText messageInput;
	TalkView chatView;
	Button sendButton;
	String target;
	
	MoTalkBinder serviceBinder;
	MoTalkReceiver receiver;
	ServiceConnection serviceConnection;
	private ApplicationBarIconButton menuButton;
	private TextView titleView;

	/**
	 * Dereferences serviceBinder, which must already be assigned before any client call; until
	 * then, this throws NullPointerException.
	 */
	TalkClient getClient() {
		return serviceBinder.getClient();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMenuEnabled(false);
		setPageReady(false);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		handler = new Handler();
		Bundle extras = getIntent().getExtras();
		setContentView(R.layout.talk_activity);

		chatView = (TalkView) findViewById(R.id.chatView);
		chatView.setCallback(this);
		target = extras.getString("target");

		sendButton = (Button) findViewById(R.id.ok);
		titleView = (TextView) findViewById(R.id.title);
		messageInput = (EditText) findViewById(R.id.txtMessage);
		messageInput.setEnabled(false);
		messageInput.addTextChangedListener(new TalkInputWatcher(this));
		
		menuButton = (ApplicationBarIconButton) findViewById(R.id.menu);
		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(R.attr.accentColor, value, true);
		
		menuButton.getIcon().setNormalColor(value.data);
		menuButton.getIcon().setPressedColor(value.data);

		chatView.setStackFromBottom(true);

		ChannelInfo c = new ChannelInfo();
		c.name = target;
		c.photoUrl = PhotoImageLoader.getInstance().getPhoto(target);
		chatView.setTarget(c);
		
		this.titleView.setText(target);
		
		// The input is enabled once setup is done; the send button starts enabled only if the
		// field already holds text.
		messageInput.setEnabled(true);
		sendButton.setEnabled(messageInput.getText().length() > 0);
		
		registerForContextMenu(menuButton);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		serviceConnection = new TalkServiceConnection(this);
		// BIND_AUTO_CREATE starts the service if needed, and binding makes the service reconnect
		// and mark itself in the foreground.
		bindService(new Intent(this, MoTalkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		String[] filters = new String[] { "com.evnelor.mochat.motalk.action.on.message.received", "com.evnelor.mochat.motalk.action.on.error.exit" };
		receiver = MoTalkReceiver.register(this, filters, new TalkActivityListener(this));
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(target, 0);
	}
	
	private boolean paused;
	
	@Override
	protected void onResume() {
		// receiveMessage reads paused to decide whether incoming messages are marked read.
		paused = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
		unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatch order: the base class first, then the chat view's own items, then the ids
		// handled below.
		boolean ret = super.onContextItemSelected(item);
		TalkMessage current = chatView.getContextMessage();
    	if (!ret)
    		ret = chatView.handleContextItem(item);
    	
    	if (!ret) {
	    	if (current != null) {
	    		// Item 3841 deletes the message from the store and the view. Item 3842 does the
	    		// same and then sends a new copy.
	    		if (item.getItemId() == 3841) {
	    			getClient().getStore().deleteMessage(current);
	    			chatView.removeMessage(current);
	    			return true;
	    		}
	    		else if (item.getItemId() == 3842) {
	    			getClient().getStore().deleteMessage(current);
	    			chatView.removeMessage(current);
	    			// The resent message is a new TalkMessage that carries over only the text and
	    			// peer, marked outgoing.
	    			TalkMessage resend = TalkMessage.create();
	    			resend.outgoing = true;
	    			resend.text = current.text;
	    			resend.peer = current.peer;
	    			sendMessage(resend);
	    			return true;
	    		}
	    	}
	    	else {
    			// With no context message, the menu came from the menu button, whose items 0
    			// (block) and 1 (unblock) are added in onCreateContextMenu.
    			if (item.getItemId() == 0) {
    				getClient().getBlockList().addBlockedAsync(target, new TalkRefreshTask(this));
	    			return true;
	    		}
    			else if (item.getItemId() == 1) {
    				getClient().getBlockList().removeBlockedAsync(target, new TalkReloadTask(this));
	    			return true;
	    		}
	    	}
    	}
    	
		return ret;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	public void onSendClicked(View view) {
		String message = messageInput.getText().toString();

		if (message.length() == 0)
			return;

		// The limit counts Java chars, that is UTF-16 units; exactly 200 is allowed.
		if (message.length() > 200) {
			DialogHelper.showDialog(this, "發送文字不可超過200個字元", "唉呀！", DialogHelper.OK);
		} else {
			int lines = 0;
			BufferedReader reader = new BufferedReader(new StringReader(message));
			try {
				// Counts lines as BufferedReader splits them: "a\nb\n" gives 2, because a trailing
				// newline adds no line. Up to 10 lines pass.
				while (reader.readLine() != null)
					lines++;
				reader.close();
			} catch (IOException e) {
			}

			if (lines > 10) {
				DialogHelper.showDialog(this, "不可以發表超過10行的訊息唷", "唉呀！", DialogHelper.OK);
			} else {
				getClient().getUsername();

				// The input is cleared before sending, so a failed send does not restore the typed
				// text.
				messageInput.setText("");
				TalkMessage m = TalkMessage.create();
				m.peer = target;
				m.text = message;
				m.outgoing = true;

				sendMessage(m);
			}
		}
	}

	Handler handler = null;

	/**
	 * The message is displayed and saved before the client sends it. The failure task is posted
	 * first, so it is already armed when the same object is handed to MessageSendCallback.
	 */
	void sendMessage(TalkMessage sending) {
		MessageStore store = getClient().getStore();
		MessageSendFailedTask timeout = new MessageSendFailedTask(this, sending, store);
		handler.postDelayed(timeout, 30000);
		chatView.addMessage(sending);
		getClient().getStore().saveMessage(sending);
		getClient().sendMessage(target, sending.text, new MessageSendCallback(this, timeout, sending));
	}

	public void showStatus(String reason) {
		// Runs the dialog task on the UI thread, so the caller can be on any thread.
		runOnUiThread(new ErrorDialogTask(this, reason));
	}

	public void receiveMessage(TalkMessage message) {
		// Messages for other peers are ignored by this screen.
		if (message.peer.equals(target)) {
			chatView.addMessage(message);
			// Marks read only while resumed; a message that arrives while paused stays unread.
			if (!paused)
				serviceBinder.getClient().markAsRead(target);
		}
	}

	public static Intent createIntent(Context context, String peer) {
		Intent intent = new Intent(context, TalkActivity.class);
		intent.putExtra("target", peer);
		return intent;
	}
	
	public void onMenuClicked(View v) {
		openContextMenu(menuButton);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The size check adds the block or unblock item only when nothing else has filled the menu
		// and the menu comes from the menu button. The item ids 0 and 1 are the ones
		// onContextItemSelected handles.
		if (menu.size() == 0 && v == menuButton) {
			if (!getClient().getBlockList().isBlocked(target)) 
				menu.add(0, 0, 0, "封鎖");
			else 
				menu.add(0, 1, 0, "解除封鎖");
		}
	}
	
	void updateBlockState() {
		// A blocked peer gets an emptied, disabled input with a hint and a disabled send button.
		if (getClient().getBlockList().isBlocked(target)) {
			this.messageInput.setText("");
			this.messageInput.setHint("使用者已被封鎖");
			this.messageInput.setEnabled(false);
			this.sendButton.setEnabled(false);
		} else {
			this.messageInput.setEnabled(true);
			this.messageInput.setHint("");
			this.sendButton.setEnabled(false);
		}
	}
}
