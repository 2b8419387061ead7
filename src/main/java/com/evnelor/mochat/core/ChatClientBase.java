/*
 * Drives the chat connection lifecycle. connect opens a SocketClient, which reports back through
 * the ConnectionListener methods. onConnect sends a version 5 config event, ConfigCallback answers
 * by calling sendLogin, and the login acknowledgement goes to LoginAckCallback. The connecting,
 * connected and loggedIn flags are shared state that gates connect, onConnect and error routing.
 * All UI feedback goes to the ChatCallback listener, and subclasses supply the channel through
 * getChannel.
 */
package com.evnelor.mochat.core;

import android.os.Handler;
import android.widget.Toast;

import com.evnelor.app.MoApplication;
import com.evnelor.app.SettingsStore;
import com.evnelor.log.Logger;
import com.evnelor.net.EvnelorService;

import java.math.BigInteger;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatClientBase implements ConnectionListener
{
	int retryCount = 0;
	boolean connectFailed = false;
	boolean stopped = false;

	Handler handler = new Handler();

	private Session session;

	private String username;
	private String password;
	private int mode;

	private boolean connecting;
	private boolean connected;
	private boolean registered;

	private boolean guest;
	private boolean loggedIn;

	/**
	 * Set by ConfigFetcher from the server config. A websocket transport is used only when both
	 * this flag and the ChatSettings preference are true.
	 */
	static boolean useWebSocket = true;

	protected SocketClient socket;
	protected ChatCallback listener;

	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public int getMode() { return mode; }
	public void setUsername(String value) { username = value; }
	public void setPassword(String value) { password = value; }
	public void setMode(int value) { mode = value; }
	public void setRegistered(boolean value) { registered = value; }

	public Session getSession() { return session; }

	public boolean isLoggedIn() { return loggedIn; }

	protected String getChannel() { return null; }

	public static void loadServerConfig()
	{
		Thread thread = new Thread(new ConfigFetcher());
		thread.start();
	}

	/**
	 * Test builds return a different base address only when the service server setting equals 255;
	 * every other case returns the same address.
	 */
	protected static String getServerUrl()
	{
		if(MoApplication.getInstance().isTestVersion())
		{
			SettingsStore settings = SettingsStore.getInstance();
			if (settings.getServiceServer() == 255)
			{
				return "https://messaging-dev.example";
			}
			else
			{
				return "https://messaging.example";
			}
		}
		else
			return "https://messaging.example";
	}

	protected String getBaseUrl()
	{
		return getServerUrl();
	}

	public ChatClientBase(ChatCallback listener)
	{
		this.listener = listener;
	}

	/**
	 * Empty in this class, so nothing is sent through this path here.
	 */
	@Override
	public void emit(String event, JSONArray args, com.github.nkzawa.socketio.client.Ack callback)
	{
	}

	@Override
	public void onStatus(String message)
	{
		this.listener.showToast(message, Toast.LENGTH_SHORT, true);
	}

	/**
	 * While a connection attempt is in progress, errors are logged and shown as a status through
	 * handleError; at any other time the exception message goes to showError.
	 */
	@Override
	public void onError(Exception ex)
	{
		if(connecting)
		{
			handleError(ex);
		}
		else
		{
			listener.showError(ex.getMessage());
		}
	}

	/**
	 * Synchronized and guarded by connected, so a repeated connect event resets the retry state
	 * but sends the config only once per connection.
	 */
	@Override
	public synchronized void onConnect()
	{
		this.retryCount = 0;
		this.connectFailed = false;
		if(!connected)
		{
			this.listener.onConnected();
			Logger.debug("ChatClientBase", "Connected");
			connecting = false;
			connected = true;
			sendConfig();
		}
	}

	/**
	 * Clears all connection and login flags. Only a non-null exception, as passed by
	 * ReconnectFailedListener, notifies the listener; a plain socket disconnect passes null and
	 * does not.
	 */
	@Override
	public void onDisconnect(Exception ex)
	{
		loggedIn = false;
		connected = false;
		connecting = false;
		if(ex != null)
			Logger.debug("ChatClientBase", "Disconnected:" + ex.getMessage());
		else
			Logger.debug("ChatClientBase", "Disconnected");

		if(ex != null)
		{
			this.connectFailed = false;
			if(!this.stopped)
			{
				Logger.debug("ChatClientBase", "Reconnect failed");
			}
			this.listener.onDisconnected();
		}
	}

	/**
	 * Does nothing while already connected or connecting. When an old socket exists, its outgoing
	 * queue is cloned before it disconnects, and the copy is flushed into the new socket so unsent
	 * emits are replayed.
	 */
	public void connect()
	{
		if (!connected && !connecting)
		{
			Logger.debug("ChatClientBase", "Connecting...");
			try
			{
				ArrayDeque<PendingEmit> queue = null;
				if (socket != null)
				{
					queue = socket.getOutgoingQueue().clone();
					socket.disconnect();
				}
				socket = SocketClient.open(getBaseUrl(), ChatSettings.getInstance().isUseWebSocket() &&
								ChatClientBase.useWebSocket, this);

				if(queue != null)
					socket.flushQueue(queue);
			}
			catch (URISyntaxException e1)
			{
				this.listener.showStatus("伺服器目前無法連接，請稍後再試");
			}
		}
	}
	/**
	 * The first connection attempt maps to the UI's onReconnecting, while a socket reconnect below
	 * maps to onSessionLost. Both set connecting so that errors go through handleError.
	 */
	@Override
	public void onConnecting()
	{
		connecting = true;
		this.listener.onReconnecting();
	}

	@Override
	public void onReconnecting()
	{
		connecting = true;
		this.listener.onSessionLost();
	}

	/**
	 * Sets stopped, which onDisconnect checks before logging a failed reconnect.
	 */
	public void disconnect()
	{
		this.stopped = true;
		if (socket != null)
			socket.disconnect();
		connecting = false;
		connected = false;
	}

	private void handleError(Exception ex)
	{
		if(ex != null)
			Logger.error("ChatClientBase", ex.getMessage(), ex);
		if(!this.connectFailed)
		{
			this.listener.showStatus("無法連接到伺服器");
		}
	}

	/**
	 * Called from onConnect. The reply goes to ConfigCallback, which continues with sendLogin when
	 * the server supports version 5.
	 */
	protected void sendConfig()
	{
		Logger.debug("ChatClientBase", "Config chat client...");
		try
		{
			JSONObject config = new JSONObject();
			config.put("version", 5);
			socket.sendRaw("config", new Object[]{config}, new ConfigCallback(this));
		}
		catch (Exception e)
		{
			Logger.error("ChatClientBase", e.getMessage(), e);
		}
	}

	/**
	 * Builds the login payload according to mode. Mode 2 is a guest: the username is sent without
	 * its first two characters (for example "xyabc" sends "abc") and the password is null. Modes 1
	 * and 3 register: they send mode 0, a key made by RsaHelper from the username, and the
	 * registered flag. Any other mode sends mode 1 with the password. An exception while building
	 * reports a login failure with an empty message, and nothing is sent.
	 */
	void sendLogin()
	{
		JSONObject data = new JSONObject();

		try
		{
			guest = getMode() == 2;
			if(!guest)
				data.put("username", username);
			else
				data.put("username", username.substring(2));

			boolean isRegister = getMode() == 1 ||
								 getMode() == 3;

			data.put("mode", isRegister ? 0 : 1);
			if(!isRegister)
				data.put("password", guest ? null : getPassword());
			else
				data.put("key", RsaHelper.encryptWithTimestamp(username));

			data.put("channel", getChannel());

			if(isRegister)
				data.put("registered", registered);

			data.put("deviceId", EvnelorService.getDeviceId());
		}
		catch (Exception e)
		{
			onLoginFailed("");
			return;
		}

		socket.sendRaw("login", new Object[] { data }, new LoginAckCallback(this));
		Logger.debug("ChatClientBase", "Login...");
	}

	protected void onLoginFailed(String message)
	{
		this.listener.showStatus("登入失敗: " + message);
	}

	/**
	 * Marks the client logged in and copies the current username, password and mode into a new
	 * Session before notifying the listener.
	 */
	protected void startSession()
	{
		loggedIn = true;
		session = new Session();
		session.username = getUsername();
		session.password = getPassword();
		session.mode = getMode();
		this.listener.onLoggedIn();
	}

	/**
	 * Returns the MD5 digest as lowercase hex, left-padded with zeros to 32 characters because
	 * BigInteger drops leading zeros. For example, a digest whose first byte is 0x0f yields 31 hex
	 * digits before padding.
	 */
	public static String md5(String s)
	{
		MessageDigest digest = null;
		try
		{
			digest = java.security.MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			System.out.println("Exception while encrypting to md5");
			e.printStackTrace();
		}
		digest.update(s.getBytes());
		String md5 = new BigInteger(1, digest.digest()).toString(16);
		while (md5.length() < 32)
			md5 = "0" + md5;
		return md5;
	}
}
