/*
 * Shows a password-change form for the account passed in the "username" extra. onOkClicked checks
 * that the new password has at least 4 characters and matches the confirmation, then calls
 * ChatClient.changePassword, which reports back through PasswordChangeCallback. The static start
 * method builds the intent this screen expects.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnelor.log.DialogHelper;
import com.evnelor.mochat.core.ChatClient;

public class ChatChpwdActivity extends BaseActivity {
	String username;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMenuEnabled(false);
		super.onCreate(savedInstanceState);
		username = getIntent().getExtras().getString("username");
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.chat_chpwd_dialog);
		TextView view = (TextView) findViewById(R.id.txt_username);
		view.setText("MoChat帳號: " + username);
	}

	public void onOkClicked(View v) {
		EditText origInput = (EditText) findViewById(R.id.origPassword);
		EditText newInput = (EditText) findViewById(R.id.newPassword1);
		EditText confirmInput = (EditText) findViewById(R.id.newPassword2);

		// Counts characters in the field, so 3 characters are rejected and 4 are accepted.
		if (newInput.length() < 4) {
			DialogHelper.showDialog(this, "密碼長度需大於4個字元", "唉呀！",
					1);
		} else if (!newInput.getText().toString().equals(confirmInput.getText().toString())) {
			DialogHelper.showDialog(this, "兩次輸入的新密碼不一致", "唉呀！", DialogHelper.OK);
		} else
			changePassword(origInput.getText().toString(), newInput.getText().toString());
	}

	@Override
	public void onBackPressed() {
		// Calls finish directly, so Back closes only this screen.
		finish();
	}

	public static void start(Activity parent, String username) {
		Intent intent = new Intent(parent, ChatChpwdActivity.class);
		intent.putExtra("username", username);
		parent.startActivity(intent);
	}

	void changePassword(String oldPassword, String newPassword) {
		showMessage("變更密碼中...");
		ChatClient.changePassword(username, oldPassword, newPassword, new PasswordChangeCallback(this));
	}
}
