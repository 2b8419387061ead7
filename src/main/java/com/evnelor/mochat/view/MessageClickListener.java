/*
 * Receives the chat message the user tapped; ChatView calls it only for messages that are not
 * announcements.
 */
package com.evnelor.mochat.view;

import com.evnelor.mochat.core.ChatMessage;

public interface MessageClickListener {
	void onMessageClick(ChatMessage message);
}
