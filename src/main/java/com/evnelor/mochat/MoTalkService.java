/*
 * Long-lived service that owns a single TalkClient built from the stored Session and relays that
 * client's callbacks to the app as broadcasts. Binding connects with activate set, marks activity,
 * cancels pending disconnects and sets inForeground; unbinding clears inForeground and runs the
 * idle check. The idle check drops the client after 1800 seconds without activity, or otherwise
 * posts disconnectTask 30 seconds later. Start commands either wake the client silently or store a
 * new session. lastActivityTime is shared by every path: messages, acks, logins, binds and
 * wake-ups refresh it.
 */
package com.evnelor.mochat;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.evnelor.app.MoApplication;
import com.evnelor.log.Logger;
import com.evnelor.mochat.core.ChatUserListener;
import com.evnelor.mochat.core.TalkMessage;
import com.evnelor.mochat.core.Session;
import com.evnelor.mochat.core.TalkClient;

public class MoTalkService extends Service implements ChatUserListener {
	TalkClient client;
	MoTalkBinder binder;
	
	boolean inForeground;
	long lastActivityTime;
	Handler handler;
	Runnable disconnectTask;
	
	public static Intent createIntent(Activity context, Session session) {
		Intent intent = new Intent(context, MoTalkService.class);
		// onStartCommand reads this back with getSerializableExtra, so Session must travel as a
		// Serializable.
		intent.putExtra("session", session);
		return intent;
	}
	
	public static Intent createWakeUpIntent(Context context) {
		Intent intent = new Intent(context, MoTalkService.class);
		intent.putExtra("wakeUp", true);
		return intent;
	}
	
	{
		// The instance initializer runs at construction, before any lifecycle callback, so
		// disconnectTask is never null when posted.
		disconnectTask = new ServiceRunnable(this);
	}

	@Override
	public void onCreate() {
		Logger.info("MoTalkService", "onCreate");
		super.onCreate();
		this.binder = new MoTalkBinder(this);
		this.handler = new Handler();
		// The client is created lazily by connectWithSession, and only once a session is stored.
		client = null;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.info("MoTalkService", "onBind");
		
		reconnect();
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.info("MoTalkService", "onRebind");
		super.onRebind(intent);
		reconnect();
	}
	
	/**
	 * connectCurrent does nothing without a stored session; the rest is guarded by client != null,
	 * so binding with no session leaves the service idle.
	 */
	void reconnect() {
		connectCurrent(true);
		if (client != null) {
			if (client.isLoggedIn())
				client.sendActive();
			markActivity();
			// removeCallbacksAndMessages(null) drops every pending post on this handler, including
			// any queued disconnectTask.
			cancelScheduledDisconnect();
			inForeground = true;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.info("MoTalkService", "onUnbind");
		disconnectIfIdle();
		inForeground = false;
		// Returning true makes later binds arrive through onRebind, which reconnects again.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("MoTalkService", "onStartCommand");
		new ServiceAsyncTask(this);
		
		if (intent.getBooleanExtra("wakeUp", false)) {
			Logger.info("MoTalkService", "Wake up service");
			
			// A wake-up connects without activating and marks activity first, so disconnectIfIdle
			// schedules a later check instead of disconnecting at once; START_NOT_STICKY asks the
			// system not to restart the service for this intent.
			connectSilently(); 
			markActivity();
			disconnectIfIdle();
			return START_NOT_STICKY;
		}
		else {			
			Session session = (Session) intent.getSerializableExtra("session");
			if (session != null) {
				Logger.debug("MoTalkService", "Intent session " + session.toString());
				// Persisted so that later connectCurrent calls, including those from binding, use
				// this session.
				ChatPreferences.getInstance().setMotalkSession(session);
			}
			
			// START_FLAG_REDELIVERY is set when the system restarts the service and redelivers the
			// last intent; the service then reconnects silently, as on wake-up.
			if ((flags & START_FLAG_REDELIVERY) > 0) {
				Logger.debug("MoTalkService", "onStartCommand redelivery");

				connectSilently(); 
				markActivity();
				disconnectIfIdle();
			}
			
			return START_REDELIVER_INTENT;
		}
	}
	
	void connectSilently() {
		connectCurrent(false);
	}
	
	void connectCurrent(boolean activate) {
		connectWithSession(ChatPreferences.getInstance().getMotalkSession(), activate);
	}
	
	/**
	 * Connects only when the username differs from the client's. A repeat call for the same user
	 * does nothing, even with another password, mode or activate flag.
	 */
	void connectWithSession(Session session, boolean activate) {
		if (session != null) {
			Logger.debug("MoTalkService", "Connect with session " + session.toString());

			if (client == null) {
				Logger.debug("MoTalkService", "Create MoTalk client");
				client = new TalkClient(this);
			}
			
			String username = session.username;
			
			// For example, the first call has a null client username and connects; switching to
			// another account reuses the same client with new credentials and connects again.
			if (client.getUsername() == null || !client.getUsername().equals(username)) {
				client.setUsername(username);
				client.setPassword(session.password);
				client.setMode(session.mode);
				client.setActive(activate);
				client.connect();
			}
		}
	}

	@Override
	public void onDestroy() {
		Logger.info("MoTalkService", "onDestroy");
		super.onDestroy();
		if (client != null)
			client.disconnect();
	}

	@Override
	public void onMessage(TalkMessage message) {
		markActivity();

		Intent intent = new Intent();
		intent.putExtra("message", message);
		intent.setAction("com.evnelor.mochat.motalk.action.on.message.received");
		sendBroadcast(intent);		

		// A notification appears only for incoming, unread messages while no activity is bound.
		if (!inForeground && !message.outgoing && !message.read)
			showNotification(this, message);
	}

	@Override
	public void onAck(TalkMessage message) {
		markActivity();
	}
	
	@Override
	public void onConnected() {
		broadcastStatus(2);
	}
	
	@Override
	public void onReconnecting() {
		broadcastStatus(3);
	}

	@Override
	public void onSessionLost() {
		broadcastStatus(4);
	}

	@Override
	public void onDisconnected() {
		broadcastStatus(1);
	}

	@Override
	public void showError(String reason) {
		Intent intent = new Intent();
		intent.putExtra("error", reason);
		intent.setAction("com.evnelor.mochat.motalk.action.on.error");
		sendBroadcast(intent);		
	}
	
	@Override
	public void showStatus(String reason) {
		Intent intent = new Intent();
		// Sent under the "error" key but with the exit action, which TalkActivity listens for.
		intent.putExtra("error", reason);
		intent.setAction("com.evnelor.mochat.motalk.action.on.error.exit");
		sendBroadcast(intent);		
	}
	
	@Override
	public void onLoggedIn() {
		markActivity();
	}
	
	@Override
	public void showToast(String message, int duration, boolean error) {
		Intent intent = new Intent();
		intent.putExtra("message", message);
		intent.setAction("com.evnelor.mochat.motalk.action.on.system.message.received");
		sendBroadcast(intent);
	}

	/**
	 * Status codes sent: 1 disconnected, 2 connected, 3 reconnecting, 4 session lost.
	 */
	void broadcastStatus(int status) {
		Intent intent = new Intent();
		intent.putExtra("status", status);
		intent.setAction("com.evnelor.mochat.motalk.action.on.client.status.changed");
		sendBroadcast(intent);
	}
	
	final void disconnectIfIdle() {
		if (client == null)
			return;
		// 1800 * 1000 is 1,800,000 ms (30 minutes), well within int range.
		if (System.currentTimeMillis() - lastActivityTime > 1800 * 1000) {
			Logger.debug("MoTalkService", "Disconnect due to 1800sec inactive time");
			client.disconnect();
			client = null;
		}
		else {
			// Each call that finds the client still active posts another disconnectTask 30 seconds
			// later.
			handler.postDelayed(disconnectTask, 30 * 1000);
		}
	}
	
	private void cancelScheduledDisconnect() {
		handler.removeCallbacksAndMessages(null);
	}

	private void markActivity() {
		lastActivityTime = System.currentTimeMillis();
	}
	
	/**
	 * Posts the notification only when MoTalk notifications are enabled. The tag is the peer and
	 * the id is 0, so each peer has one notification that newer messages replace, and TalkActivity
	 * cancels it by the same tag and id.
	 */
	public static void showNotification(Context context, TalkMessage m) {
		if (ChatPreferences.getInstance().isMoTalkNotificationEnabled()) {
			android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context)        
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle("MoChat")
				.setContentText(m.peer + ": " + m.text)
				.setVibrate(new long[] {0, 100})
				.setSound(Uri.parse("android.resource://com.evnelor.mochat/" + R.raw.notification_sound))
				.setAutoCancel(true);		
			Intent intent = TalkActivity.createIntent(MoApplication.getInstance().getApplicationContext(), m.peer);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Adding the peer as a category makes intents for different peers unequal under
			// Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, each peer
			// therefore gets its own PendingIntent, and one peer's target extra never overwrites
			// another's.
			intent.addCategory(m.peer);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pending =
					PendingIntent.getActivity(MoApplication.getInstance().getApplicationContext(), 
							0,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pending);

			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(m.peer, 0, builder.getNotification());
		}
	}
}
