/*
 * Shows the chat settings screen, which is opened for a result with a mode and a username in the
 * intent extras. onCreate reads the shared ChatSettings instance and the extras, then setupViews
 * binds a checkbox and two spinners to the current values. Spinner positions map to stored values
 * through the two int arrays. An unknown stored value falls back to a default position. Each
 * listener receives this activity, so it can turn a position back into a value through
 * historyValue or inactivityValue.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Spinner;

import com.evnelor.mochat.core.ChatSettings;

public class ChatSettingsActivity extends BaseActivity {
	int mode;
	ChatSettings settings;
	String username;
	
	CheckedTextView chatSettings;
	Spinner historyOptions;
	Spinner inactivityOptions;
	View chpwdContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setMenuEnabled(false);
		super.onCreate(savedInstanceState);
		this.settings = ChatSettings.getInstance();
		// Expects the extras that start puts in; for an intent with no extras, getExtras returns
		// null and this line throws.
		this.mode = getIntent().getExtras().getInt("mode");
		this.username = getIntent().getExtras().getString("username");
		
		setupViews();
	}
	
	private void setupViews() {
		setContentView(R.layout.chat_settings_activity);

		this.chpwdContainer = findViewById(R.id.containerChpwd);
		// Only mode 1 shows the password-change row; any other mode uses GONE, so the row takes no
		// space in the layout.
		this.chpwdContainer.setVisibility(this.mode == 1 ? View.VISIBLE : View.GONE);
		
		chatSettings = (CheckedTextView) findViewById(R.id.use_web_socket);
		chatSettings.setChecked(this.settings.isUseWebSocket());
		chatSettings.setOnClickListener(new ChatSettingsClickListener(this));
		
		historyOptions = (Spinner) findViewById(R.id.max_history_messages);
		// Turns the stored count into a spinner position: 500 gives position 1, and an unlisted
		// count such as 200 falls back to position 0 (100).
		historyOptions.setSelection(historyIndex(this.settings.getMaxHistoryMessages()));
		historyOptions.setOnItemSelectedListener(new ChatSettingsOptionListener(this));
		
		inactivityOptions = (Spinner) findViewById(R.id.disconnect_after_inactivity);
		inactivityOptions.setSelection(inactivityIndex(this.settings.getDisconnectAfterPause()));
		inactivityOptions.setOnItemSelectedListener(new ChatSettingsValueListener(this));
	}
		
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void onChpwdClicked(View view) {
		ChatChpwdActivity.start(this, this.username);
	}
	
	public static void start(Activity activity, int requestCode, int mode, String username) {
		Intent intent = new Intent(activity, ChatSettingsActivity.class);
		intent.putExtra("mode", mode);
		intent.putExtra("username", username);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * A spinner position is read as the value at the same index here, so the order of these arrays
	 * decides what each entry means.
	 */
	int[] historyValues = new int[] { 100, 500, 1000 };
	int[] inactivityValues = new int[] { 0, 1, 5, 10, 30 };
	
	private int historyIndex(int current) {
		for (int i = 0; i < historyValues.length; i++)
			if (historyValues[i] == current)
				return i;
		return 0;
	}

	int historyValue(int index) {
		if (index >= 0 && index < historyValues.length)
			return historyValues[index];
		return historyValues[0];
	}
	
	private int inactivityIndex(int current) {
		for (int i = 0; i < inactivityValues.length; i++)
			if (inactivityValues[i] == current)
				return i;
		// The fallback index 3 is the value 10, so an unlisted stored value such as 15 displays as
		// 10.
		return 3;
	}

	final int inactivityValue(int index) {
		if (index >= 0 && index < inactivityValues.length)
			return inactivityValues[index];
		// Same fallback as inactivityIndex: a bad index maps to 10 rather than throwing.
		return inactivityValues[3];
	}
}
