/*
 * Runs one chat room session: onCreate turns the intent extras (mode, username, password, channel,
 * target) into fields and wires up the message list, the input box and a right-side SlidingMenu
 * holding the user list, and onResume then connects (for mode 1, only after loginPtt). ChatClient
 * calls back into the listener methods, and those that touch views are posted to the UI thread
 * through small Runnable classes. The private reply target, the notice timer, the
 * pending-reconnect flag and a delayed disconnect armed in onPause are shared across the
 * callbacks. onResume cancels that disconnect, and leaving by Back disconnects the client and
 * stops MoTalkService.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.evnelor.log.BiCallback;
import com.evnelor.log.DialogHelper;
import com.evnelor.log.Logger;
import com.evnelor.log.MiscUtils;
import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.ChatClient;
import com.evnelor.mochat.core.ChatClientBase;
import com.evnelor.mochat.core.ChatMessage;
import com.evnelor.mochat.core.ChatRoomListener;
import com.evnelor.mochat.core.ChatSettings;
import com.evnelor.mochat.core.ChatUserDetails;
import com.evnelor.mochat.core.ChatUserListener;
import com.evnelor.mochat.core.ChatUserListView;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.MessageType;
import com.evnelor.mochat.core.UserSelectListener;
import com.evnelor.mochat.view.ChatView;
import com.evnelor.mochat.view.MessageClickListener;
import com.evnelor.mochat.view.UserInfoDialog;
import com.evnelor.ptt.client.PttClient;
import com.evnelor.view.ApplicationBarIconButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ChatActivity extends BaseActivity implements UserSelectListener, ChatUserListener, ChatRoomListener,
		MessageClickListener {
	private TextView chatTargetText;
	EditText messageInput;
	private View chatTargetContainer;
	ChatClient chatClient;
	/**
	 * Login mode taken from the intent: 0, 1 and 2 match the login spinner positions in
	 * ChatLoginActivity, and 3 is the fallback when no mode extra is given.
	 */
	private int mode;
	/**
	 * Current private-message recipient; null means messages go to the whole room. Only setTarget
	 * changes it.
	 */
	private String privateTarget;
	/**
	 * The "target" extra, used only by onMessage to keep talk messages from other peers out of
	 * this view.
	 */
	private String target;
	private ChatUserListView userListView;
	private SlidingMenu slidingMenu;
	View genderSettingView;
	ChatView chatView;
	private View slidingView;
	private TextView descriptionText;
	private View privateMessageButton;
	String lastPttAccount;
	boolean rememberMe;
	Button okButton;
	private TextView titleText;
	private String username;
	private String password;
	/**
	 * Set by onSessionLost and consumed by onDisconnected, so a disconnect updates the UI only
	 * once per lost session.
	 */
	private boolean pendingReconnect = false;
	/**
	 * Created lazily in onPause; onResume clears its callbacks so that a delayed disconnect armed
	 * before the pause does not fire.
	 */
	private Handler disconnectHandler = null;

	boolean startMotalk = true;

	/**
	 * True while a timed notice is on screen; showNotice then drops notices that are not marked
	 * important.
	 */
	boolean noticeActive = false;

	Handler noticeHandler = new Handler();

	boolean guestMode;

	/**
	 * Set by leaveChat and cleared by connectChat, so it is true only between leaving and the next
	 * connect.
	 */
	boolean leaving;

	ChatClientBase getClient() {
		return chatClient;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both flags are set before super.onCreate, so BaseActivity sees them during its own
		// setup.
		setMenuEnabled(false);
		setPageReady(false);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		
		setContentView(R.layout.chat_activity);
		chatView = (ChatView) findViewById(R.id.chatView);
		chatView.setCallback(this);

		// A missing "target" extra leaves this null, and onMessage then calls equals on msg.peer
		// against null, which matches nothing.
		target = extras.getString("target");
		mode = extras.getInt("mode", 3);

		String password = null;
		String username = null;
		guestMode = false;

		// Mode 3 takes its name from the PttClient singleton and falls back to the username field,
		// which keeps whatever value it already holds.
		if (mode == 3) {
			username = PttClient.getInstance().username;
			if (username == null)
				username = this.username;
		} else {
			username = extras.getString("username");
			password = extras.getString("password");
			// Mode 0 sends the md5 of the typed password. Mode 1 keeps the raw password, because
			// loginPtt needs it in onResume.
			if (mode == 0)
				password = ChatClient.md5(password);
			else if (mode == 1) {
				// PTT login keeps the password as entered
			} else if (mode == 2) {
				// Guest mode adds a fixed prefix to the typed name and drops the password. For
				// example, typing "abc" produces the prefix followed by "abc".
				guestMode = true;
				username = "訪客" + username;
				password = null;
			}
		}

		// The values are kept in fields because connectChat and loginPtt read them again on every
		// onResume, not just once here.
		this.username = username;
		this.password = password;

		okButton = (Button) this.findViewById(R.id.ok);
		titleText = (TextView) this.findViewById(R.id.title);
		descriptionText = (TextView) this.findViewById(R.id.description);
		messageInput = (EditText) this.findViewById(R.id.txtMessage);
		// Typing stays disabled until a connection callback enables it, so nothing is sent before
		// the session exists.
		messageInput.setEnabled(false);
		messageInput.addTextChangedListener(new SendButtonWatcher(this));

		chatTargetText = (TextView) this.findViewById(R.id.txtChatTarget);
		chatTargetContainer = this.findViewById(R.id.chatTargetContainer);

		ApplicationBarIconButton menuButton = (ApplicationBarIconButton) findViewById(R.id.menu_button);
		TypedValue tv = new TypedValue();
		// Both the normal and the pressed color of the menu icon use the theme's accentColor, so
		// the icon does not change color when pressed.
		getTheme().resolveAttribute(R.attr.accentColor, tv, true);
		menuButton.getIcon().setNormalColor(tv.data);
		menuButton.getIcon().setPressedColor(tv.data);

		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		slidingView = li.inflate(R.layout.chat_sliding_view, null);
		genderSettingView = this.findViewById(R.id.genderSetting);
		registerForContextMenu(genderSettingView);
		privateMessageButton = slidingView.findViewById(R.id.btnOpenPrivateMessage);
		// Guests cannot open private messages, so the button is hidden in mode 2.
		if (mode == 2) {
			privateMessageButton.setVisibility(View.GONE);
		} else {
			privateMessageButton.setVisibility(View.VISIBLE);
		}

		userListView = (ChatUserListView) slidingView.findViewById(R.id.userList);
		userListView.setCallback(this);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidth(5);
		slidingMenu.setFadeDegree(0f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		// Converts 200dp to pixels for the menu width. At a density of 2.0 this gives 400 px.
		int slidingBehindWidth = (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
		slidingMenu.setBehindWidth(slidingBehindWidth);
		slidingMenu.setMenu(slidingView);
		slidingMenu.setOnOpenListener(new EmptyMenuListener(this));

		// The chat view reads the same user map that the user list keeps up to date, so message
		// rendering follows joins and leaves.
		chatView.setUserMap(userListView.getUserMap());

		chatClient = new ChatClient(this);

		String channel = extras.getString("channel");
		chatClient.setChannel(channel);
		titleText.setText(channel + "聊天室");
		// Hides the "send to" bar at startup, because no private target is chosen yet.
		setTarget(null);
		loadSettings();
	}

	/**
	 * Pushes one name to all three places that need it (chat view, user list if present, client),
	 * so ownership checks stay consistent.
	 */
	void applyOwner(String username) {
		chatView.setOwner(username);
		if (userListView != null)
			userListView.setOwner(username);
		getClient().setUsername(username);
	}

	void loadSettings() {
		ChatSettings settings = ChatSettings.getInstance();
		chatView.setMaxMessage(settings.getMaxHistoryMessages());
		Logger.debug("ChatActivity", "Load setting 'max history message'=" + settings.getMaxHistoryMessages());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cancels a disconnect that onPause scheduled, so a quick return keeps the same session.
		if (disconnectHandler != null)
			disconnectHandler.removeCallbacksAndMessages(null);

		// In mode 1, the account is checked first and LoginResultCallback continues from there.
		// Every other mode connects directly.
		if (mode == 1) {
			loginPtt(username, password, new LoginResultCallback(this));
		} else {
			connectChat();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		ChatSettings settings = ChatSettings.getInstance();
		int minutes = settings.getDisconnectAfterPause();
		// A value of 0 or less disables the auto-disconnect. For example, 5 minutes becomes
		// 5*60*1000 = 300000 ms, and the earlier timer is removed first so only one is pending.
		if (minutes > 0) {
			if (disconnectHandler == null)
				disconnectHandler = new Handler();
			disconnectHandler.removeCallbacksAndMessages(null);
			disconnectHandler.postDelayed(new DisconnectRunnable(this), minutes * 60 * 1000);
			Logger.debug("ChatActivity", "Disconnect chat client after " + minutes + " minutes");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open user menu. Only a second Back press leaves the room,
		// disconnects the client and stops MoTalkService.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
			leaveChat();
			stopService(new Intent(this, MoTalkService.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the one onSettingClicked passes to ChatSettingsActivity, so the
		// settings are reloaded when that screen returns.
		case 1:
			loadSettings();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved client name goes back into the username field, so the next connectChat in
		// onResume reuses it.
		username = savedInstanceState.getString("username");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("username", getClient().getUsername());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items already handled by the superclass are left alone; this method returns false
		// only when the item needs a context user or message and none is set.
		boolean result = super.onContextItemSelected(item);
		if (!result) {
			result = true;

			// Both gender items open a confirm dialog, and OptionClickListener receives 1 for male
			// or 2 for female.
			if (item.getItemId() == R.id.menu_gender_male || item.getItemId() == R.id.menu_gender_female) {
				final int gender = (item.getItemId() == R.id.menu_gender_male) ? 1 : 2;
				DialogHelper.showDialog(this, "確定把性別設成" + item.getTitle(), "啊哈！", DialogHelper.OK | DialogHelper.CANCEL, new OptionClickListener(this,
						gender));
			} else if ((item.getItemId() & 0xFF00) == 0xFF00) {
				// user list menu items
				ChannelInfo user = userListView.getContextUser();
				if (user == null)
					result = false;
				else if (item.getItemId() == 65282)
					setTarget(user.name);
				else if (item.getItemId() == 65283)
					chatClient.reportUser(user.name);
				else if (item.getItemId() == 65284)
					MiscUtils.copyToClipboard(user.name);
				else if (item.getItemId() == 65285)
					queryUserInfo(user.name);
				else if (item.getItemId() == 65286)
					DialogHelper.showDialog(this, "性別設定後無法更改，請謹慎選擇唷", "啊哈！", DialogHelper.OK, new ContextMenuOpener(this));
				else if (item.getItemId() == 65287)
					appendMention(user.name);
				else if (item.getItemId() == 65288)
					chatClient.sendLike(user.name);
			} else {
				// Any other id belongs to the message context menu. For example, id 3 & 0xFF00 is
				// 0, so the sender of the long-pressed message is looked up.
				ChatMessage message = chatView.getContextMessage();
				if (message == null)
					result = false;
				else if (item.getItemId() == 0) {
					MiscUtils.copyToClipboard(message.text);
				} else if (item.getItemId() == 2) {
					MiscUtils.copyToClipboard(message.sender);
				} else if (item.getItemId() == 1) {
					chatClient.reportUser(message.sender);
				} else if (item.getItemId() == 3) {
					queryUserInfo(message.sender);
				} else if (item.getItemId() == 4) {
					appendMention(message.sender);
				} else if (item.getItemId() == 5) {
					chatClient.sendLike(message.sender);
				}
			}
		}
		return result;
	}

	/**
	 * Adds the name followed by a space, and a leading space only if there is text already. With
	 * an empty box "bob" becomes "bob "; after "hi" the box holds "hi bob ".
	 */
	public void appendMention(String username) {
		String buffer = username + " ";
		if (messageInput.getText().length() > 0)
			buffer = " " + buffer;
		messageInput.append(buffer);
	}

	public void onSendClicked(View v) {
		String message = messageInput.getText().toString();
		if (message.length() != 0) {
			// The limit counts Java chars, so 201 UTF-16 units are rejected even if fewer
			// characters are visible.
			if (message.length() > 200) {
				DialogHelper.showDialog(this, "發送文字不可超過200個字元", "唉呀！", DialogHelper.OK);
				return;
			}
			
			int lines = 0;
			BufferedReader br = new BufferedReader(new StringReader(message));
			try {
				// Counts lines the way readLine splits them. "a\nb" counts 2, while "a\n" counts
				// 1, because a trailing newline does not start a new line.
				while (br.readLine() != null) {
				    ++lines;
				}
				br.close();
			} catch (IOException e) {
			}
			
			if (lines > 10) {
				DialogHelper.showDialog(this, "不可以發表超過10行的訊息唷", "唉呀！", DialogHelper.OK);
				return;
			}			

			String username = chatClient.getUsername();
			messageInput.setText("");
			// The sent message is shown locally before it goes over the network. It is typed as
			// private when a target is set, which matches the send call chosen below.
			chatView.addMessage(username, privateTarget, message,
					(privateTarget != null) ? MessageType.MessageType_PrivateText : MessageType.MessageType_Text);
			if (privateTarget != null) {
				chatClient.sendPrivateMessage(username, privateTarget, message);
			} else {
				chatClient.sendUserMessage(username, message);
			}
		}
	}

	public void onCancelTargetClicked(View v) {
		setTarget(null);
	}

	public void onAllPeopleClicked(View v) {
		slidingMenu.showMenu();
	}

	@Override
	public void onConnected() {
		runOnUiThread(new ConnectedNotifier(this));
	}

	@Override
	public void onSessionLost() {
		// Only marks the loss here. The UI update waits for onDisconnected.
		pendingReconnect = true;
	}

	@Override
	public void onReconnecting() {

	}

	@Override
	public void onLoggedIn() {
		runOnUiThread(new ConnectedUpdater(this));
	}

	final void leaveChat() {
		leaving = true;
		chatClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		// A disconnect with no earlier session loss, such as the one leaveChat causes, is not
		// reported to the UI.
		if (pendingReconnect) {
			pendingReconnect = false;
			runOnUiThread(new DisconnectedUpdater(this));
		}
	}

	@Override
	public void onUserMessage(String username, String message) {
		chatView.addMessage(username, null, message, MessageType.MessageType_Text);
	}

	@Override
	public void onPrivateMessage(String username, String message) {
		// The local user is shown as the receiver, so onMessageClick can later pick the sender as
		// the reply target.
		chatView.addMessage(username, getClient().getUsername(), message, MessageType.MessageType_PrivateText);
	}

	@Override
	public void onSystemMessage(String username, String message) {
		addSystemMessage(username, message);
	}

	void addSystemMessage(String sender, String text) {
		chatView.addMessage(sender, null, text, MessageType.MessageType_Announcement);
	}

	/**
	 * Replaces the whole list. The two callbacks after this one update it step by step and read
	 * the count back from the view.
	 */
	@Override
	public void onUserList(ChannelInfo[] newUsers) {
		userListView.setUserList(newUsers);
		Logger.debug("ChatActivity", newUsers.length + " user entered chat room");
		showUserCount(newUsers.length);
	}

	@Override
	public void onUsersEntered(ChannelInfo[] users) {
		userListView.addUsers(users);
		Logger.debug("ChatActivity", users.length + " user entered chat room");
		showUserCount(userListView.getCount());
	}

	@Override
	public void onUsersLeft(String[] usernames) {
		userListView.removeUsers(usernames);
		Logger.debug("ChatActivity", usernames.length + " user leaved chat room");
		showUserCount(userListView.getCount());
	}

	/**
	 * Posts through runOnUiThread, so it can be called from client callback threads.
	 */
	public void showUserCount(int onlineCount) {
		runOnUiThread(new OnlineCountNotifier(this, onlineCount));
	}

	@Override
	public void showToast(String message, int seconds, boolean important) {
		runOnUiThread(new ChatMessageTask(this, message, seconds, important));
	}

	@Override
	public void showStatus(String description) {
		runOnUiThread(new ChatErrorTask(this, description));
	}

	@Override
	public void showError(String description) {
		runOnUiThread(new SystemMessageTask(this, description));
	}

	/**
	 * A null target returns to room-wide chat and hides the "send to" bar. Any other value shows
	 * the bar with the name.
	 */
	public void setTarget(String target) {
		privateTarget = target;
		if (target != null) {
			chatTargetContainer.setVisibility(View.VISIBLE);
			chatTargetText.setText("傳送給 " + target);
		} else {
			chatTargetContainer.setVisibility(View.GONE);
			chatTargetText.setText("");
		}
	}

	@Override
	public void onMessageClick(ChatMessage item) {
		// Clicking a message makes its sender the private target. For the user's own private
		// message, the receiver is used instead.
		String target = item.sender;
		// replying to an own private message goes to its receiver
		if (item.sameName(chatClient.getUsername()) && item.isPrivateText()) {
			target = item.receiver;
		}
		// Does nothing if the target is already selected or is the user's own name, which is
		// compared without case.
		if (target.equals(privateTarget) || target.toLowerCase().equals(chatClient.getUsername().toLowerCase()))
			return;
		setTarget(target);
	}

	@Override
	public void onUserSelected(ChannelInfo u) {
		// Opens the user context menu before sliding the menu closed. onContextItemSelected later
		// reads the user from userListView.getContextUser().
		slidingMenu.showContextMenuForChild(userListView);
		slidingMenu.showContent();
	}

	void queryUserInfo(String username) {
		chatClient.requestUserInfo(username, new ChatMessageCallback(this));
	}

	public void showUserInfo(ChatUserDetails userInfo) {
		try {
			UserInfoDialog.showUserInfo(ChatActivity.this, userInfo);
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The gender menu is added only when no other items were put in, and only when the
		// selected user is the user themself, compared without case.
		if (menu.size() == 0) {
			if (v == genderSettingView) {
				ChannelInfo user = userListView.getContextUser();
				if (user != null && user.name.equalsIgnoreCase(chatClient.getUsername())) {
					MenuInflater inflater = new MenuInflater(this);
					inflater.inflate(R.menu.gender_setting, menu);
				}
			}
		}
	}

	public void onOpenPrivateMessage(View v) {
		Intent intent = new Intent(this, TalkListActivity.class);
		intent.putExtra("session", getClient().getSession());
		this.startActivity(intent);
	}

	public void onSettingClicked(View v) {
		slidingMenu.showContent();
		// Passes request code 1, which onActivityResult uses to reload settings, and passes 0 for
		// guests or 1 for everyone else.
		ChatSettingsActivity.start(this, 1, guestMode ? 0 : 1, chatClient
				.getUsername());
	}

	void showNotice(String description, int seconds, boolean important) {
		// An important notice always replaces the current one. Otherwise a new notice is shown
		// only when no timed notice is active.
		if (!noticeActive || important) {
			noticeActive = false;
			noticeHandler.removeCallbacksAndMessages(null);

			descriptionText.setText(description);
			// A seconds value of 0 or less keeps the text with no timer. For example, 3 seconds
			// posts ResetFlagRunnable after 3000 ms.
			if (seconds > 0) {
				noticeActive = true;
				noticeHandler.postDelayed(new ResetFlagRunnable(this), seconds * 1000);
			}
		}
	}

	void connectChat() {
		// Clears leaving and sets name, password, mode and the registered flag before connect,
		// because the client reads them when connecting.
		leaving = false;
		applyOwner(username);
		getClient().setPassword(password);
		getClient().setMode(mode);
		getClient().setRegistered(rememberMe);
		getClient().connect();
	}

	void loginPtt(String username, String password, BiCallback<String> callback) {
		// The same account as lastPttAccount (compared without case) skips the network check, and
		// the callback gets null right away.
		if (!username.equalsIgnoreCase(lastPttAccount)) {
			showMessage("驗證PTT帳號...");
			PttClient client = new PttClient();
			new LoginTask(this, client, this, username, password, callback).execute(new Object[0]);
		} else {
			callback.accept(this, null);
		}
	}

	@Override
	public void onMessage(TalkMessage msg) {
		// Adds the message only if it comes from the conversation named in the "target" extra, and
		// shows the local user's name for outgoing messages.
		if (msg.peer.equals(target))
			chatView.addMessage(msg.outgoing ? getClient().getUsername() : msg.peer, 
					null, msg.text, MessageType.MessageType_Text);
	}

	@Override
	public void onAck(TalkMessage msg) {
	}    
}
