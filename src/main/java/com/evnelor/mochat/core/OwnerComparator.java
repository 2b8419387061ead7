package com.evnelor.mochat.core;

import java.util.Comparator;

/**
 * Sorts users by name with the owner first.
 */
class OwnerComparator implements Comparator {

	final UserListAdapter adapter;
	final String owner;
	
	OwnerComparator(UserListAdapter adapter, String ownerName) {
		this.adapter = adapter;
		this.owner = ownerName;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareUsers((ChatUser)lhs, (ChatUser)rhs);
	}
	
	public int compareUsers(ChatUser user0, ChatUser user1) {
		// The owner is matched ignoring case, while other names are ordered case-sensitively.
		if (user0.name.equalsIgnoreCase(owner)) {
			return -1;
		} else if (user1.name.equalsIgnoreCase(owner)) {
			return 1;
		} else {
			return user0.name.compareTo(user1.name);
		}
	}
	
}
