/*
 * Runs the application's startup work in a fixed order. On API levels above GINGERBREAD_MR1, it
 * first deletes the cache directory and the WebView databases once ten days have passed since the
 * stored last-clear date. It then preloads channels and server config, registers for push
 * notifications, and sets logging by build type. Push registration runs only when Play Services is
 * available: it hooks the notification handler and starts a background GCM registration when no
 * usable id is stored. checkPlayServices can also be called from activities, and there it shows a
 * dialog at most once every three days.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.evnelor.app.MoApplication;
import com.evnelor.app.SettingsStore;
import com.evnelor.log.DialogHelper;
import com.evnelor.log.Logger;
import com.evnelor.mochat.core.ChatClient;
import com.evnelor.mochat.core.ChatClientBase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class MoChatApp extends MoApplication {
	com.google.android.gms.gcm.GoogleCloudMessaging gcm;
	/**
	 * Sender id handed to the notifications manager when hooking push handling; delivery depends
	 * on it naming the right GCM project.
	 */
	String senderId = "YOUR_GCM_SENDER_ID";
	
	public static MoChatApp getInstance() {
		// The cast throws ClassCastException if the running application object is some other
		// MoApplication subclass.
		return (MoChatApp) MoApplication.getInstance();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			Calendar lastClearCacheDateCal = Calendar.getInstance();
			lastClearCacheDateCal.setTime(SettingsStore.getInstance().getLastClearCacheDate());
			// Due date is the last clear plus 10 days, so a clear done on day 1 at noon is
			// repeated on the first launch after day 11 at noon.
			lastClearCacheDateCal.add(Calendar.DAY_OF_YEAR, 10);
			// Any exception here is swallowed, so a failed clear never stops startup.
			try {
				if (new Date().after(lastClearCacheDateCal.getTime())) {
					Logger.debug("MoChatApp", "[Clear Cache] Clear webview cache...");
					Logger.debug("MoChatApp", "[Clear Cache] Cache size: " + directorySize(getApplicationContext().getCacheDir()) + " bytes");
					
					// WebView cache
					clearWebViewCache(getApplicationContext());
					getApplicationContext().deleteDatabase("webview.db");
					getApplicationContext().deleteDatabase("webviewCache.db");
					getApplicationContext().deleteDatabase("webviewCookiesChromium.db");
					// The date is stored only after every deletion has returned, so a throw before
					// this point keeps the old date and the clear is retried on the next launch.
					SettingsStore.getInstance().setLastClearCacheDate(new Date());
					
					Calendar nextExpireDateCal = Calendar.getInstance();
					nextExpireDateCal.setTime(SettingsStore.getInstance().getLastClearCacheDate());
					nextExpireDateCal.add(Calendar.DAY_OF_YEAR, 10);
					Date expire = nextExpireDateCal.getTime();
					Logger.debug("MoChatApp", "[Clear Cache] Next expire date: " + DateFormat.getDateFormat(getApplicationContext()).format(expire));
				}
			}
			catch (Exception e) {}
		}
		
		// Channels and server config are loaded before notification registration.
		ChatClient.preloadChannels();
		ChatClientBase.loadServerConfig();
		registerNotifications();
		
		// Test builds open the root java.util.logging logger to every level; other builds instead
		// turn off Universal Image Loader's own log output.
		if (MoApplication.getInstance().isTestVersion())
			LogManager.getLogManager().getLogger("").setLevel(Level.ALL);
		else
			com.nostra13.universalimageloader.utils.L.writeLogs(false);
	}
	
	/**
	 * Returns true only when Play Services reports 0 (success). With a non-Activity context or
	 * showDialog false, it returns false and shows nothing.
	 */
	public static boolean checkPlayServices(Context context, boolean showDialog) {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code != 0) {
			if (context instanceof Activity && showDialog) {
				Calendar c = Calendar.getInstance();
				c.setTime(SettingsStore.getInstance().getLastPlayServicesCheckDate());
				c.add(Calendar.DAY_OF_YEAR, 3);
				// Throttles the prompt: with a stored check date of day 1, no dialog appears again
				// until after day 4.
				if (new Date().after(c.getTime())) {
					if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
						showPlayServicesError((Activity) context, code);
					} else {
						DialogHelper.showDialog(context, "你的裝置未安裝Google Play Services，有可能會造成App部分功能運作不正常。若有發生任何問題請洽客服信箱尋求協助。", 
								"哎唷！", 1);
					}
					
					// Stored after either dialog, recoverable or not, so both kinds share the same
					// three-day throttle.
					SettingsStore.getInstance().setLastPlayServicesCheckDate(new Date());
				}
			}
			
			return false;
		}
		
		return true;
	}

	public static void showPlayServicesError(Activity activity, int code) {
		GooglePlayServicesUtil.getErrorDialog(code, activity, 
				65281, 
				new GooglePlayServicesCancelListener(activity)).show();
	}

	private void registerNotifications() {
		// Passes the application object, which is not an Activity, so registration never shows a
		// Play Services dialog.
		if (checkPlayServices(MoApplication.getInstance(), false)) {
			NotificationsManager.handleNotifications(this, senderId, MoTalkNotificationHandler.class);
			
			String registrationId = getRegistrationId(this);
			// An empty id means either nothing is stored or the stored id belongs to another
			// version code; either way, a fresh registration runs.
			if (registrationId.isEmpty()) {
				gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
				registerInBackground();
			}
		}
		else
			Logger.info(toString(), "No valid Google Play Services APK found.");
	}
	
    private void registerInBackground() {
    	GcmRegistrationTask task = new GcmRegistrationTask(this);
    	task.execute(null, null, null);
    }
    
    /**
     * Returns "" both when no id is stored and when the id was saved under a different app version
     * code, which forces a re-registration after every upgrade.
     */
    private String getRegistrationId(Context context) {
        String registrationId = SettingsStore.getInstance().getGcmId();
        if (registrationId.isEmpty()) {
            Logger.info(toString(), "Registration not found.");
            return "";
        }

        int registeredVersion = SettingsStore.getInstance().getGcmIdVersion();
        if (registeredVersion != MoApplication.getVersionCode()) {
            Logger.info(toString(), "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Deletes the application's cache directory.
     */
    private static void clearWebViewCache(Context context) { 
        try {   
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                // deleteDirectory also removes the cache directory itself, not only its contents.
                deleteDirectory(dir);
            }
        } catch (Exception e) {}  // do nothing
    }

    /**
     * Deletes depth-first, children before their parent. It stops at the first child that fails
     * and returns false, leaving the remaining entries in place. A plain file skips the loop and
     * is deleted directly.
     */
    private static boolean deleteDirectory(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success)
                    return false;
            }
        }
        return dir.delete();
    }
    
    /**
     * Sums file lengths recursively through subdirectories. It is called before the deletion, so
     * the logged figure is the size before the clear.
     */
    private static long directorySize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else if (file.isDirectory()) 
            	length += directorySize(file);
        }
        return length;
    }
}
