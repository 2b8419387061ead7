/*
 * Sends a password change to the chat server as a multipart POST, with both passwords hashed by
 * ChatClientBase.md5. The request runs off the main thread in doInBackground. onPostExecute then
 * turns the Boolean result into a call to onSuccess or onFailure on the ChangePasswordCallback.
 */
package com.evnelor.mochat.core;

import android.os.AsyncTask;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.body.MultipartBody;
import com.evnelor.log.Logger;

import java.io.InputStream;

final class ChangePasswordTask extends AsyncTask<Void, Void, Boolean>
{
	final String username;
	final String oldPassword;
	final String newPassword;
	final ChangePasswordCallback callback;

	ChangePasswordTask(String username, String oldPassword, String newPassword, ChangePasswordCallback callback)
	{
		this.username = username;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... args)
	{
		return requestChange(args);
	}

	@Override
	protected void onPostExecute(Boolean status){
		notifyResult(status);
	}

	protected Boolean requestChange(Void... args)
	{
		MultipartBody req = Unirest.post(ChatClientBase.getServerUrl() + "/chpwd")
				.field("username", username);
		// The "orig" field is sent only when an old password is given, so a null or empty
		// oldPassword leaves it out of the request.
		if(oldPassword != null &&
				oldPassword.length() > 0)
			req.field("orig", ChatClientBase.md5(oldPassword));

		req.field("new", ChatClientBase.md5(newPassword));
		boolean status;
		try
		{
			HttpResponse<InputStream> res = req.asBinary();
			// Only HTTP 200 counts as success. Any other status code, or a UnirestException, gives
			// false.
			if (res.getCode() == 200)
			{
				status = true;
			}
			else
			{
				status = false;
			}
		}
		catch (UnirestException e)
		{
			Logger.error(this.toString(), e.getMessage(), e);
			status = false;
		}
		return status;
	}

	protected void notifyResult(Boolean status){
		if(status){
			callback.onSuccess();
		}else{
			callback.onFailure();
		}
	}
}
