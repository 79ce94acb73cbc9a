/*
 * Sorts UserInfo objects first by remark, using String.compareTo on char codes, then by username
 * with a Collator for the screen's locale.
 */
package com.wiyun.game;

import com.wiyun.game.model.UserInfo;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders FriendList's friends by their sort key (kept in the remark), the order its letter index
 * is built on; equal keys by name in the collation of the screen's locale.
 */
final class FriendComparator implements Comparator {
	private final FriendList list;
	private Collator collator;

	FriendComparator(FriendList list) {
		this.list = list;
	}

	public int compare(Object first, Object second) {
		UserInfo user1 = (UserInfo) first;
		UserInfo user2 = (UserInfo) second;
		int result = nonNull(user1.getRemark()).compareTo(nonNull(user2.getRemark()));
		// Example: remarks "A" and "B" settle the order whatever the names are; two "B" remarks
		// tie, so the names decide.
		if (result == 0) {
			// The collator is built at the first tie and then reused, so it keeps the locale of
			// that moment.
			if (collator == null) {
				collator = Collator.getInstance(list.getResources().getConfiguration().locale);
			}
			result = collator.compare(nonNull(user1.getUsername()), nonNull(user2.getUsername()));
		}
		return result;
	}

	private static String nonNull(String text) {
		// A null remark or name sorts like an empty string, that is, before any other.
		return text == null ? "" : text;
	}
}
