/*
 * Spinner listener for the history limit: the selected position goes through the activity's
 * historyValue and the result is saved with setMaxHistoryMessages. Clearing the selection changes
 * nothing.
 */
package com.evnelor.mochat;

import android.view.View;
import android.widget.AdapterView;

class ChatSettingsOptionListener implements AdapterView.OnItemSelectedListener {
	final ChatSettingsActivity activity;
	
	ChatSettingsOptionListener(ChatSettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.settings.setMaxHistoryMessages(activity.historyValue(position));
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
