/*
 * Callbacks a SocketClient uses to report its connection lifecycle, errors and status text, plus
 * an emit entry point.
 */
package com.evnelor.mochat.core;

import org.json.JSONArray;

public abstract interface ConnectionListener
{
	void onConnect();
	void onConnecting();
	void onReconnecting();
	void onDisconnect(Exception error);
	void onError(Exception error);
	void onStatus(String message);
	void emit(String event, JSONArray args, com.github.nkzawa.socketio.client.Ack callback);
}
