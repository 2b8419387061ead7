/*
 * Spinner listener that saves the disconnect-after-pause setting whenever an item is picked. When
 * the selection is cleared, the stored value is left as it is.
 */
package com.evnelor.mochat;

import android.view.View;
import android.widget.AdapterView;

class ChatSettingsValueListener implements AdapterView.OnItemSelectedListener {
	final ChatSettingsActivity activity;
	
	ChatSettingsValueListener(ChatSettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position is mapped through inactivityValue and stored as minutes.
		activity.settings.setDisconnectAfterPause(activity.inactivityValue(position));
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
