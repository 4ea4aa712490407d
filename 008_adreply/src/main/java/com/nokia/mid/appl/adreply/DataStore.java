/*
 * Holds the session's contacts as FriendRecord objects in four Vectors and answers lookups by
 * number or by {group, index} position. Search by number goes from group 3 down to 0, so a record
 * that is also in the recent group is found at its other group's position first. A contact in
 * group 0 can share its record with one of groups 1 to 3, so a change to that record shows in both
 * tabs.
 */
package com.nokia.mid.appl.adreply;

import java.util.Vector;

/**
 * The contacts of the session in four groups (the main list's tabs): 0 recent, 1 friends,
 * 2 strangers, 3 ignored. A position is {group, index}. Status 10 is online. The server sends
 * them at each login, so nothing is kept on the phone.
 */
public class DataStore {
	/**
	 * Indexed by group number 0 to 3; every group argument must be in that range, or the array
	 * access throws.
	 */
	private Vector[] groups = { new Vector(), new Vector(), new Vector(), new Vector() };

	private FriendRecord record(int group, int index) {
		return (FriendRecord) groups[group].elementAt(index);
	}

	/**
	 * Returns the first match scanning groups 3, 2, 1, then 0, or null when no group holds the
	 * number.
	 */
	public int[] locate(long id) {
		for (int g = 3; g >= 0; g--) {
			int i = indexOf(g, id);
			if (i >= 0) {
				return new int[] { g, i };
			}
		}
		return null;
	}

	/**
	 * A uin that is not a decimal number gives null instead of throwing.
	 */
	public int[] findPosition(String uin) {
		try {
			return locate(Long.parseLong(uin));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Linear scan of one group; -1 when the number is absent.
	 */
	public int indexOf(int group, long id) {
		for (int i = 0; i < groups[group].size(); i++) {
			if (record(group, i).number == id) {
				return i;
			}
		}
		return -1;
	}

	public FriendRecord getFriend(int group, int index) {
		return record(group, index);
	}

	public FriendRecord findFriend(String uin) {
		int[] at = findPosition(uin);
		return at == null ? null : record(at[0], at[1]);
	}

	private FriendRecord find(long id) {
		int[] at = locate(id);
		return at == null ? null : record(at[0], at[1]);
	}

	/**
	 * New contacts start with status 20, which shows as offline; no check is made for a number
	 * already present.
	 */
	public void addFriend(String uin, int group) {
		FriendRecord fr = new FriendRecord(uin);
		fr.status = 20;
		groups[group].addElement(fr);
	}

	/**
	 * Removes the record from groups 1 to 3 but not from the recent group 0, so its recent entry
	 * stays.
	 */
	public void setGroup(FriendRecord fr, int group) {
		for (int g = 1; g < 4; g++) {
			groups[g].removeElement(fr);
		}
		groups[group].addElement(fr);
	}

	/** Puts the contact first in the recent group. */
	public void markRecent(long id) {
		// A contact not yet in group 0 is inserted there as well; one already there is moved to
		// the front.
		FriendRecord fr = find(id);
		if (fr != null) {
			groups[0].removeElement(fr);
			groups[0].insertElementAt(fr, 0);
		}
	}

	public void markHasMessage(long id) {
		FriendRecord fr = find(id);
		if (fr != null) {
			fr.rank = 30;
		}
	}

	public boolean isIgnored(long id) {
		return indexOf(3, id) >= 0;
	}

	public long getId(int group, int index) {
		return record(group, index).number;
	}

	public String getName(int group, int index) {
		return record(group, index).numberText;
	}

	public String getName(long id) {
		FriendRecord fr = find(id);
		return fr == null ? String.valueOf(id) : fr.numberText;
	}

	public short getStatus(int group, int index) {
		return record(group, index).status;
	}

	public short getStatus(long id) {
		FriendRecord fr = find(id);
		return fr == null ? 0 : fr.status;
	}

	public short getStatusOf(long id) {
		return getStatus(id);
	}

	public short getFace(int group, int index) {
		return 0;
	}

	public short getFaceId(long id) {
		return 0;
	}

	/** Fills ids with the group's indices, online contacts first when sortMode is 1. */
	public int fillIndices(int[] ids, int group, int sortMode) {
		// With sortMode 1 and statuses [20, 10, 30], the first pass takes 1 and 2 (10 and 30 both
		// count as online), and the second pass takes 0, giving [1, 2, 0] and 3. With any other
		// sortMode, only the first pass adds, in stored order. Filling stops at ids.length.
		int n = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < groups[group].size() && n < ids.length; i++) {
				boolean online = record(group, i).status == 10 || record(group, i).status == 30;
				if (sortMode != 1 ? pass == 0 : online == (pass == 0)) {
					ids[n++] = i;
				}
			}
		}
		return n;
	}

	public void clear() {
		for (int g = 0; g < 4; g++) {
			groups[g].removeAllElements();
		}
	}

	public void save() {
	}

	public void close() {
	}
}
