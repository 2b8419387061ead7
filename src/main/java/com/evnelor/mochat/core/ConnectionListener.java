package com.evnelor.mochat.core;

import org.json.JSONArray;

public abstract interface ConnectionListener
{
	void onConnect();
	void onConnectError();
	void onReconnectError();
	void onDisconnect(Exception error);
	void onError(Exception error);
	void onStatus(String message);
	void emit(String event, JSONArray args, com.github.nkzawa.socketio.client.Ack callback);
}
