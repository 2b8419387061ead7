/*
 * UI-facing events of a chat client: connection and login state changes, plus toast, error and
 * status messages.
 */
package com.evnelor.mochat.core;

public interface ChatCallback
{
	void onLoggedIn();
	void onSessionLost();
	void onConnected();
	void onDisconnected();
	void onReconnecting();

	void showToast(String text, int duration, boolean withSound);
	void showError(String message);
	void showStatus(String message);
}
