/*
 * Comparator that puts the owner first when sorting users: a name equal to the owner, ignoring
 * case, sorts ahead, and every other pair falls back to case-sensitive name order.
 */
package com.evnelor.mochat.core;

import java.util.Comparator;

class OwnerComparator implements Comparator {

	final UserListAdapter adapter;
	final String owner;
	
	OwnerComparator(UserListAdapter adapter, String ownerName) {
		this.adapter = adapter;
		this.owner = ownerName;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareUsers((ChannelInfo)lhs, (ChannelInfo)rhs);
	}
	
	/**
	 * The lhs check runs first, so with owner "bob", ("Bob", "amy") gives -1 and ("amy", "Bob")
	 * gives 1.
	 */
	public int compareUsers(ChannelInfo lhs, ChannelInfo rhs) {
		if (lhs.name.equalsIgnoreCase(owner)) {
			return -1;
		} else if (rhs.name.equalsIgnoreCase(owner)) {
			return 1;
		} else {
			return lhs.name.compareTo(rhs.name);
		}
	}
	
}
