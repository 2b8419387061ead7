/*
 * Login screen that collects a channel, a login method, a username and a password, then starts
 * ChatActivity with them as extras. onResume starts loading the channel list (only while no list
 * has arrived yet) behind a one-item empty placeholder, and login stays disabled until
 * onChannelsLoaded fills the spinner. The login method spinner gets its options only when a saved
 * method exists; on first run a tips dialog is shown instead. ChatPreferences holds the chosen
 * method, the username, the remember flag and a saved password, which this screen reads back and
 * writes.
 */
package com.evnelor.mochat;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnelor.app.MoApplication;
import com.evnelor.log.DialogHelper;
import com.evnelor.mochat.core.ChatClient;

public class ChatLoginActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	Spinner channelSpinner;
	Spinner loginMethodSpinner;
	EditText usernameInput;
	EditText passwordInput;
	Button loginButton;
	CheckedTextView rememberMeCheck;
	String[] channelList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setPageReady(false);
		super.onCreate(savedInstanceState);
		com.a.a.d.a(this);
		setMenuEnabled(false);
		setContentView(R.layout.chat_login_dialog);
		rememberMeCheck = (CheckedTextView) findViewById(R.id.rememberMe);
		channelSpinner = (Spinner) findViewById(R.id.optChannels);
		channelSpinner.setPrompt("請選擇聊天室");

		loginMethodSpinner = (Spinner) findViewById(R.id.optLoginMethods);
		
		loginMethodSpinner.setPrompt("請選擇您的登入身分");
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.ok);
		rememberMeCheck.setChecked(ChatPreferences.getInstance().isRememberChatPassword());
		// Disabled until onChannelsLoaded runs, so a login cannot start without a channel.
		loginButton.setEnabled(false);

		TextView loginMethodTips = (TextView) findViewById(R.id.login_method_tips);
		loginMethodTips.setPaintFlags(loginMethodTips.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		int loginMethod = ChatPreferences.getInstance().getChatLoginMethod();
		// -1 means no method was saved. The options are then not set here, and onChannelsLoaded
		// shows the tips dialog with RetryLoginListener.
		if (loginMethod != -1) {
			setupLoginMethods();
			loginMethodSpinner.setSelection(loginMethod);
		}

		TextView versionLabel = (TextView) findViewById(R.id.version);
		versionLabel.setText("版本 " + MoApplication.getInstance().getVersionName());
	}

	void setupLoginMethods() {
		String[] options = { "我有MoChat帳號", "我有PTT帳號", "我只是訪客" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		loginMethodSpinner.setAdapter(adapter);
		loginMethodSpinner.setOnItemSelectedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (channelList == null) {
			// A single empty entry keeps the spinner from being blank while loading. Because
			// channelList stays null until the load finishes, each resume before then starts
			// another fetch.
			String[] dummy = { "" };
			setChannelAdapter(dummy);
			showMessage("載入房間列表...");
			ChatClient.fetchChannels(new ChatLoginListener(this));
		}
		// When remember is on, the fields are refilled from preferences on every resume.
		if (rememberMeCheck.isChecked()) {
			usernameInput.setText(ChatPreferences.getInstance().getChatUsername());
			passwordInput.setText(ChatPreferences.getInstance().getChatPassword());
		}
	}

	void onChannelsLoaded(String[] channelList) {
		hideMessage();

		// The first-run tips dialog appears only while no login method has been saved.
		if (ChatPreferences.getInstance().getChatLoginMethod() == -1)
			DialogHelper.showDialog(this, getResources().getString(R.string.login_method_tips), "歡迎光臨", DialogHelper.OK,
					new RetryLoginListener(this));
		loginButton.setEnabled(true);

		this.channelList = channelList;
		setChannelAdapter(channelList);
	}

	void setChannelAdapter(String[] channelList) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channelList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		channelSpinner.setAdapter(adapter);
	}

	public void OnRememberClicked(View v) {
		rememberMeCheck.toggle();
		// Turning remember off also deletes the saved password.
		if (!rememberMeCheck.isChecked())
			ChatPreferences.getInstance().setChatPassword(null);
		ChatPreferences.getInstance().setRememberChatPassword(rememberMeCheck.isChecked());
	}

	public void onLoginClicked(View v) {
		String channel = (String) channelSpinner.getSelectedItem();
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();

		if (TextUtils.isEmpty(username)) {
			usernameInput.requestFocus();
			return;
		}

		// The password may be empty only when its field is hidden, which happens for the guest
		// option (position 2).
		if (TextUtils.isEmpty(password) && passwordInput.getVisibility() == View.VISIBLE) {
			passwordInput.requestFocus();
			return;
		}

		ChatPreferences.getInstance().setChatUsername(username);
		if (rememberMeCheck.isChecked())
			ChatPreferences.getInstance().setChatPassword(password);

		Intent intent = new Intent(this, ChatActivity.class);
		// The spinner position is sent as ChatActivity's mode: 0 for an account login, 1 for the
		// PttClient login, 2 for a guest.
		intent.putExtra("mode", loginMethodSpinner.getSelectedItemPosition());
		intent.putExtra("channel", channel);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		startActivity(intent);
	}

	public void onLoginMethodTipClicked(View v) {
		DialogHelper.showDialog(this, getResources().getString(R.string.login_method_tips), "關於登入身分", DialogHelper.OK);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Saves each choice right away, so the same method is preselected on the next onCreate.
		passwordInput.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
		ChatPreferences.getInstance().setChatLoginMethod(position);
		if (position == 0) {
			usernameInput.setHint("MoChat帳號");
			passwordInput.setHint("MoChat密碼");
		} else if (position == 1) {
			usernameInput.setHint("PTT帳號");
			passwordInput.setHint("PTT密碼");
		} else if (position == 2) {
			usernameInput.setHint("訪客ID");
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
