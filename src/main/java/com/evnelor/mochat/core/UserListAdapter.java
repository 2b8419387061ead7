/*
 * Adapter for the channel user list. It keeps the users twice: an ordered list that backs the
 * rows, and a name-keyed map that other code reads through getUserMap. setUsers replaces both at
 * once and sorts the owner to the top. addUsers merges new entries by name and re-sorts, and
 * removeUser drops one name. getView binds each row's name colour by gender, the treasure text and
 * the photo, and reuses recycled rows whose holder matches the view type.
 */
package com.evnelor.mochat.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnelor.mochat.PhotoImageLoader;
import com.evnelor.mochat.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class UserListAdapter extends BaseAdapter {
	
	final ChatUserListView listView;
	/**
	 * Keyed by the exact, case-sensitive name, so a later entry with the same name replaces the
	 * earlier one.
	 */
	HashMap<String, ChannelInfo> userMap = new HashMap<String, ChannelInfo>();
	int unknownColor = 0;
	int maleColor = 0;
	int femaleColor = 0;
	/**
	 * The row order shown in the list, with the owner first after every setUsers call.
	 */
	List<ChannelInfo> users = new ArrayList<ChannelInfo>();
	LayoutInflater inflater;
	Drawable defaultPhoto;
	
	public UserListAdapter(ChatUserListView listView, Context context) {
		this.listView = listView;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One TypedValue is reused for all three theme lookups; each resolveAttribute call
		// overwrites it before its data is copied out.
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.chatUserMaleColor, value, true);
		maleColor = value.data;
		context.getTheme().resolveAttribute(R.attr.chatUserFemaleColor, value, true);
		femaleColor = value.data;
		context.getTheme().resolveAttribute(R.attr.chatUserUnknownColor, value, true);
		unknownColor = value.data;
		
		defaultPhoto = listView.getResources().getDrawable(R.drawable.default_profile);
	}
	
	public HashMap<String, ChannelInfo> getUserMap() {
		return userMap;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused only when its tag holder was built for the same view type;
		// otherwise a new row is inflated, so stale view references never get rebound.
		int viewType = viewTypeOf(position);
		UserViewHolder holder = convertView != null ? (UserViewHolder)convertView.getTag() : null;
		// if wrong holder (view) for the viewType, recreate convertView.
		if (convertView == null || holder.viewType != viewType) {
			holder = new UserViewHolder(this);
			switch (viewType) {
			case 0:
				convertView = inflater.inflate(R.layout.chat_user, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
				holder.treasureView = (TextView) convertView.findViewById(R.id.txtTreasure);
				holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
				break;
			}
			
			holder.viewType = viewType;
			convertView.setTag(holder);
		}
		
		// view exists and view type matches.
		ChannelInfo user = (ChannelInfo)getItem(position);
		
		holder.nameView.setText(user.name);
		// Hide the treasure first so a recycled row never keeps the previous user's treasure.
		if (holder.treasureView != null) {
			holder.treasureView.setVisibility(View.GONE);
		}
		
		switch (viewType) {
		case 0:
			holder.nameView.setText(user.name);
			// Gender 0 uses the unknown colour, 1 the male colour, and any other value the female
			// colour.
			holder.nameView.setTextColor(user.gender == 0 ? unknownColor : user.gender == 1 ? maleColor : femaleColor);
			
			// The treasure is shown only on API 17 and above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (user.treasure != null && user.treasure.length() > 0) {
					holder.treasureView.setVisibility(View.VISIBLE);
					holder.treasureView.setText(user.treasure);
				}
			}
			
			// With no URL, any photo load still tied to the recycled ImageView is cancelled before
			// the default photo is set, so a late load cannot replace it.
			if (user.photoUrl != null) {
				PhotoImageLoader.getInstance().loadPhoto(user.photoUrl, holder.photoView);
			} else {
				PhotoImageLoader.getInstance().cancelLoad(holder.photoView);
				holder.photoView.setImageDrawable(defaultPhoto);
			}
			
			break;
		}
		
		return convertView;
		
	}

	public int viewTypeOf(int position) {
		return 0;
	}
	
	/**
	 * Arrays.sort reorders the caller's array in place. A null array becomes empty, which clears
	 * the list. If a name appears twice, the list keeps both entries but the map keeps only the
	 * later one.
	 */
	public void setUsers(ChannelInfo[] u) {
		if (u == null) {
			u = new ChannelInfo[0];
		}
		
		String ownerName = listView.getOwner();

		Arrays.sort(u, new OwnerComparator(this, ownerName));
		
		users.clear();
		userMap.clear();
		for (ChannelInfo user: u) {
			users.add(user);
			userMap.put(user.name, user);
		}
		
		// Invalidation, rather than a plain change notice, tells the list to drop its current
		// data, because every row may have moved.
		notifyDataSetInvalidated();
	}
	
	/**
	 * Same-name replacement: the old entry leaves the map and the list, and the new one is
	 * appended at the end until the next sort.
	 */
	private void putUser(ChannelInfo u) {
		if (userMap.containsKey(u.name)) {
			ChannelInfo old = userMap.remove(u.name);
			users.remove(old);
		}
		users.add(u);
		userMap.put(u.name, u);
	}
	
	/**
	 * Merging appends to the list; setUsers then re-sorts a copy and rebuilds both collections.
	 * For example, with users [owner, amy] and new [bob, amy], the result is owner, amy, bob,
	 * where amy is the new object.
	 */
	public void addUsers(ChannelInfo[] u) {
		for (ChannelInfo user: u) {
			putUser(user);
		}
		setUsers(users.toArray(new ChannelInfo[0]));
		notifyDataSetChanged();
	}

	/**
	 * Only the first exact-name match leaves the list.
	 */
	public void removeUser(String name) {
		// remove from list
		for (ChannelInfo u : users) {
			if (u.name.equals(name)) {
				users.remove(u);
				// The break is needed: removing from the list inside the for-each and then
				// continuing the loop would throw ConcurrentModificationException.
				break;
			}
		}
		userMap.remove(name);
		notifyDataSetChanged();
	}
}
