/*
 * Editor for the block list, one name per line in a text field. onStart binds MoTalkService
 * through BlocklistServiceConnection, and onStop unbinds. Saving, from the app-bar button or the
 * back-press dialog, splits the text into trimmed non-empty lines and runs BlocklistSyncTask on
 * BackgroundTask's thread pool. blockList and originalText are set outside this class and control
 * the back-press prompt.
 */
package com.evnelor.mochat;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evnelor.log.DialogHelper;
import com.evnelor.telnet.BackgroundTask;
import com.evnelor.view.AppBar;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

public class TalkBlocklistActivity extends BaseActivity {
	MoTalkBinder serviceBinder;
	ServiceConnection serviceConnection;
	EditText blocklistInput;
	BlockList blockList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_blocklist_edit);
		blocklistInput = (EditText) findViewById(R.id.blacklist);
		showMessage("同步中，請稍候...");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		serviceConnection = new BlocklistServiceConnection(this);
		bindService(new Intent(this, MoTalkService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	protected boolean shouldShowActionBar(AppBar actionBar, View content) {
		// Button id 0 is the one onItemClick treats as save.
		actionBar.addIconButton(0, R.drawable.ic_ok, "儲存");
		return true;
	}
	
	@Override
	public void onItemClick(View content, int id) {
		if (id == 0) {
			saveBlocklist();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The save prompt appears only when blockList is set and the text differs from
		// originalText. Otherwise the activity finishes without saving.
		if (blockList != null && !blocklistInput.getText().toString().equals(originalText)) {
			DialogHelper.showDialog(this, 
					"要儲存封鎖名單嗎", 
					"唉呀！", 
					12, 
					new BlocklistDialogClickListener(this));
		} else {
			finish();
		}
	}
	
	String originalText;

	final void saveBlocklist() {
		try {
			// Keeps trimmed non-empty lines: "  alice \n\nbob" becomes [alice, bob]. Duplicates
			// are kept, since this is a list.
			ArrayList<String> set = new ArrayList<String>();
			StringReader stringReader = new StringReader(blocklistInput.getText().toString());
			BufferedReader reader = new BufferedReader(stringReader);
			String line;
			
			while ((line = reader.readLine()) != null)
				if (line.trim().length() > 0)
					set.add(line.trim());

			showMessage("儲存中，請稍候...");

			BlocklistSyncTask task = new BlocklistSyncTask(this, set);
			// Runs on BackgroundTask's thread-pool executor rather than the default one.
			task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}
	}
}
