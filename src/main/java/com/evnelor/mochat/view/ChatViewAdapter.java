/*
 * Adapter that turns the chat message list into rows, with one row layout for each message type. A
 * row is aligned right for the owner's messages and left for everyone else's. Sender colour,
 * treasure and photo come from the ChatView's user map. addMessage merges a message into the
 * previous one when the sender and type match, and drops the oldest messages past
 * ChatView.maxMessage when trimming is on.
 */
package com.evnelor.mochat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelor.mochat.PhotoImageLoader;
import com.evnelor.mochat.R;
import com.evnelor.mochat.core.ChannelInfo;
import com.evnelor.mochat.core.ChatMessage;
import com.evnelor.mochat.core.MessageType;

import java.util.ArrayList;
import java.util.List;

class ChatViewAdapter extends BaseAdapter {
	
	final ChatView chatView;
	int unknownColor = 0;
	int maleColor = 0;
	int femaleColor = 0;
	/**
	 * Toggled around each insert by ChatView.addMessage; when false, the list may grow past
	 * maxMessage until a later trimmed insert.
	 */
	boolean trimEnabled = false;

	List<ChatMessage> messages = new ArrayList<ChatMessage>();
	LayoutInflater inflater;
	Drawable defaultPhoto;

	public ChatViewAdapter(ChatView chatView, Context context) {
		this.chatView = chatView;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Writes the owning view's cap directly, so the default limit is 100 messages.
		chatView.maxMessage = 100;
		
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.chatUserMaleColor, value, true);
		maleColor = value.data;
		context.getTheme().resolveAttribute(R.attr.chatUserFemaleColor, value, true);
		femaleColor = value.data;
		context.getTheme().resolveAttribute(R.attr.chatUserUnknownColor, value, true);
		unknownColor = value.data;
		
		defaultPhoto = chatView.getResources().getDrawable(R.drawable.default_profile);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageType type = getMessageType(position);
		
		ChatViewHolder holder = convertView != null ? (ChatViewHolder)convertView.getTag() : null;
		
		// if holder not compatible with the new message type, create new view as well.
		if (convertView == null || holder.messageType != type) {
			holder = new ChatViewHolder(this);
			
			switch (type) {
			case MessageType_Text:
				convertView = inflater.inflate(R.layout.chat_msg_text, null);
				holder.senderView = (TextView) convertView.findViewById(R.id.txtSender);
				holder.actionView = (TextView) convertView.findViewById(R.id.txtAction);
				holder.messageView = (TextView) convertView.findViewById(R.id.txtMsg);
				holder.container = convertView.findViewById(R.id.msgContainer);
				holder.treasureView = (TextView) convertView.findViewById(R.id.txtTreasure);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				holder.photoContainer = convertView.findViewById(R.id.photoContainer);
				
				break;
			// The private layout has no action, treasure or photo-container view, so those holder
			// fields stay null and later code must check them or avoid them for this type.
			case MessageType_PrivateText:
				convertView = inflater.inflate(R.layout.chat_msg_text_priv, null);
				holder.senderView = (TextView) convertView.findViewById(R.id.txtSender);
				holder.messageView = (TextView) convertView.findViewById(R.id.txtMsg);
				holder.container = convertView.findViewById(R.id.msgContainer);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				
				break;
			// This uses the same layout as plain text, but because the holder records the type, a
			// text row is never reused for an announcement or the other way round.
			case MessageType_Announcement:
				convertView = inflater.inflate(R.layout.chat_msg_text, null);
				holder.senderView = (TextView) convertView.findViewById(R.id.txtSender);
				holder.actionView = (TextView) convertView.findViewById(R.id.txtAction);
				holder.messageView = (TextView) convertView.findViewById(R.id.txtMsg);
				holder.container = convertView.findViewById(R.id.msgContainer);
				holder.treasureView = (TextView) convertView.findViewById(R.id.txtTreasure);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				holder.photoContainer = convertView.findViewById(R.id.photoContainer);
				
				break;
			}
			
			// automatically linkify links.
			if (holder.messageView != null) {
				holder.messageView.setAutoLinkMask(Linkify.WEB_URLS);
			}
			holder.messageType = type;
			convertView.setTag(holder);
			
			// keep child views from taking focus.
			((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		
		// view exists and view type matches.
		ChatMessage message = (ChatMessage)getItem(position);
		boolean leftAlign = !message.sameName(chatView.owner);
		int newValue = leftAlign ? Gravity.LEFT : Gravity.RIGHT;
		// This cast requires the container's parent to be a LinearLayout; the params are reapplied
		// only when the gravity actually changes.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.container.getLayoutParams();
		if (params.gravity != newValue) {
			params.gravity = newValue;
			holder.container.setLayoutParams(params);
		}
		// Reset the colour and treasure on every bind so recycled rows do not keep the previous
		// state.
		holder.senderView.setTextColor(unknownColor);
		if (holder.treasureView != null) {
			holder.treasureView.setVisibility(View.GONE);
		}
		
		if (holder.photoContainer != null) {
			// Announcements hide the photo area; the text case below may hide it again when no
			// photo is known.
			holder.photoContainer.setVisibility(type == MessageType.MessageType_Announcement ? View.GONE : View.VISIBLE);
		}
		
		switch (type) {
		case MessageType_Text:
			// The user map is keyed by the exact name (UserListAdapter).
			ChannelInfo user = chatView.userMap.get(message.sender);
			holder.senderView.setText(message.sender);
			holder.photoView.setImageDrawable(defaultPhoto);
			
			if (user != null) {
				// Gender 0 keeps the unknown colour, gender 1 uses the male colour, and any other
				// gender uses the female colour.
				if (user.gender != 0) {
					holder.senderView.setTextColor(user.gender == 1 ? maleColor : femaleColor);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (user.treasure != null && user.treasure.length() > 0) {
						holder.treasureView.setVisibility(View.VISIBLE);
						holder.treasureView.setText(user.treasure);
					}
				}
			}
			
			// For text messages the photo area is shown only for a known user with a photo URL.
			if (user != null && user.photoUrl != null) {
				holder.photoContainer.setVisibility(View.VISIBLE);
				loadPhoto(holder.photoView, user != null ? user.photoUrl : null);
			} else {
				holder.photoContainer.setVisibility(View.GONE);
			}
			
			holder.messageView.setText(message.text);
			holder.actionView.setText("說: ");
			break;
		case MessageType_PrivateText:
			// For own messages the label is built from receiver; otherwise it is built from sender.
			String sender = message.sameName(chatView.owner) ? "你對" + message.receiver : message.sender + "對你"; 
			holder.senderView.setText(sender + "說:");
			holder.messageView.setText(message.text);
			
			// The photo is always looked up by sender, so for the owner's own private messages it
			// is the owner's entry that is used.
			user = chatView.userMap.get(message.sender);
			loadPhoto(holder.photoView, user != null ? user.photoUrl : null);
			break;
		case MessageType_Announcement:
			holder.senderView.setText("[" + message.sender + "]");
			String text = message.text;
			
			// support emoji.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				String emoji = new String(Character.toChars(0x1F3C7));	// 賽馬
				if (text.contains(emoji)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						text = text.replace(emoji, new String(Character.toChars(0x1F40E)));	// 馬
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						text = text.replace(emoji, new String(Character.toChars(0x1F434)));	// 馬
					} else {
						text = text.replace(emoji, "馬");
					}
				}
			}
			holder.messageView.setText(text);
			holder.actionView.setText("");
			break;
		}
		
		return convertView;
		
	}
	
	/**
	 * With no URL, any pending load for this view is cancelled before the default photo is set, so
	 * a recycled row never shows another user's picture.
	 */
	void loadPhoto(ImageView photoView, String photoURL) {
		if (photoURL != null) {
			PhotoImageLoader.getInstance().loadPhoto(photoURL, photoView);
		} else {
			PhotoImageLoader.getInstance().cancelLoad(photoView);
			photoView.setImageDrawable(defaultPhoto);
		}
	}
	
	/**
	 * Used as the row's layout key in getView.
	 */
	public MessageType getMessageType(int position) {
		ChatMessage m = (ChatMessage)getItem(position);
		return m.type;
	}

	public void setTrimEnabled(boolean trimEnabled) {
		this.trimEnabled  = trimEnabled;
	}
	
	public void addMessage(ChatMessage e) {
		// Only the last message is checked, so only back-to-back messages can merge. Private
		// messages also need an equal, non-null receiver.
		if (messages.size() > 0) {
			ChatMessage last = messages.get(messages.size() - 1);
			// For example, if the last message is from "amy", type Text, "hi", and a new Text from
			// "amy" says "yo", the last message becomes "hi\nyo" and the count does not change. A
			// merge changes the stored message in place and skips trimming.
			if (last.sender.equals(e.sender) && last.type == e.type && (e.type != MessageType.MessageType_PrivateText || (last.receiver != null && last.receiver.equals(e.receiver)))) {
				// same sender and type (and same target for private messages): append to the last message.
				last.text = last.text + "\n" + e.text;
				notifyDataSetChanged();
				return;
			}
		}
		
		messages.add(e);
		if (trimEnabled) {
			// The oldest messages at the front are removed. For example, with a cap of 100 and 101
			// messages, one is removed at index 0, and after several untrimmed inserts the loop
			// removes them all at once.
			while (messages.size() > chatView.maxMessage) {
				messages.remove(0);
			}
		}
		notifyDataSetChanged();
	}
}
