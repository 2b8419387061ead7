/*
 * Registers for push messaging off the UI thread with app.gcm and app.senderId. It stores the
 * registration id together with the current app version code in SettingsStore. Any exception's
 * message is handed back to the UI thread and logged there; a null result means nothing is logged.
 */
package com.evnelor.mochat;

import android.os.AsyncTask;

import com.evnelor.app.MoApplication;
import com.evnelor.app.SettingsStore;
import com.evnelor.log.Logger;

class GcmRegistrationTask extends AsyncTask<Void, Void, String> {
	final MoChatApp app;
	
	GcmRegistrationTask(MoChatApp app) {
		this.app = app;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return registerGcm(params);
	}
	
	@Override
	protected void onPostExecute(String errorMessage) {
		logRegistrationFailure(errorMessage);
	}
	
	protected String registerGcm(Void... params) {
		String errorMessage = null;

		try {
			String regid = app.gcm.register(app.senderId);
			SettingsStore.getInstance().setGcmId(regid);
			SettingsStore.getInstance().setGcmIdVersion(MoApplication.getVersionCode());
			Logger.info(this.toString(), "Got GCM registration ID");
		}
		catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		
		return errorMessage;
	}

	protected void logRegistrationFailure(String errorMessage) {
		if (errorMessage != null)
			Logger.error(this.toString(), "GCM registration id register failed: " + errorMessage);
	}
}
