/*
 * Plain data holder for one chat user's id, display name and photo URL.
 */
package com.evnelor.mochat.core;

public class ChatUserDetails {
	public String id;
	public String displayName;
	public String photoUrl;
}
