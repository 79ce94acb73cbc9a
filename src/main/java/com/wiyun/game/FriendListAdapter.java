/*
 * Backs FriendList's list in one of two modes chosen by tabMode: friends when it is 1, invitations
 * otherwise. FriendList decides each position's item and row type. This adapter turns types 1 and
 * 4 into player rows built by FriendRows and every other type into a text row. It also serves the
 * fast scroll, mapping letters to positions through FriendList's letterIndex.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.wiyun.game.model.ChatMessage;
import com.wiyun.game.model.UserInfo;

/**
 * The rows of FriendList's tab: friends, indexed by letter for the fast scroll, or invitations
 * with a "show more" row while the server holds more of them.
 */
final class FriendListAdapter extends BaseAdapter implements SectionIndexer {
	private final FriendList list;

	FriendListAdapter(FriendList list) {
		this.list = list;
	}

	public int getCount() {
		if (list.tabMode == 1) {
			// An empty tab still has one row: the message shown in place of the list.
			return list.friends.isEmpty() ? 1 : list.friends.size();
		}
		if (list.invitations.isEmpty()) {
			return 1;
		}
		// Example: 20 of 35 invitations loaded gives 21 rows, the last being "show more"; 35 of 35
		// gives 35 rows.
		return list.invitations.size() + (list.invitations.size() < list.totalInvitations ? 1 : 0);
	}

	public Object getItem(int position) {
		return list.getRowItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int type = list.getRowType(position);
		// Friends (1) and invitations (4) share the player layout. With two view types, the list
		// recycles each layout only into rows of its own kind.
		return type == 1 || type == 4 ? FriendRows.USER : FriendRows.TEXT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * The empty message is not a row to tap.
	 */
	@Override
	public boolean isEnabled(int position) {
		return list.getRowType(position) != 3;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		switch (list.getRowType(position)) {
		case 1: {
			UserInfo user = (UserInfo) getItem(position);
			View row = FriendRows.userRow(list, list.bitmapCache, convertView, parent, user.getUserId(),
					user.getUsername(), user.getAvatar());
			FriendRows.setText(row, ViewIds.point_text, FriendRows.points(list, user.getPoint()));
			return row;
		}
		case 4: {
			ChatMessage invitation = (ChatMessage) getItem(position);
			View row = FriendRows.userRow(list, list.bitmapCache, convertView, parent, invitation.getUserId(),
					invitation.getUsername(), invitation.getAvatar());
			FriendRows.setText(row, ViewIds.message_text, invitation.getMessage());
			FriendRows.setText(row, ViewIds.date_text, list.dateFormatter.format(list, invitation.getSent()));
			return row;
		}
		case 2:
			// Type 2 is the "show more" row.
			return FriendRows.textRow(list, convertView, parent, list.getString(StringIds.friendsLoadMore), false);
		default:
			// Any other type shows its item as plain text, for example the empty message.
			return FriendRows.textRow(list, convertView, parent, (String) getItem(position), false);
		}
	}

	public Object[] getSections() {
		return FriendList.INDEX_LETTERS;
	}

	/**
	 * The first friend filed under the letter, or the next one after it; the last row when none
	 * follows.
	 */
	public int getPositionForSection(int section) {
		if (list.tabMode != 1 || list.friends.isEmpty()) {
			return 0;
		}
		// The section is clamped to letterIndex's bounds, so a section past the end uses the last
		// entry.
		int slot = Math.max(0, Math.min(section, list.letterIndex.length - 1));
		// An entry beyond the list is cut down to the last row. Example: with 10 friends, an entry
		// of 12 gives 9.
		return Math.min(list.letterIndex[slot], list.friends.size() - 1);
	}

	/**
	 * The last letter whose first friend is at or before the position.
	 */
	public int getSectionForPosition(int position) {
		if (list.tabMode != 1) {
			return 0;
		}
		// Scans every letter and keeps the last one that starts at or before the position.
		// Example: entries 0, 0, 3, 7 and position 5 give section 2.
		int section = 0;
		for (int i = 1; i < list.letterIndex.length; i++) {
			if (list.letterIndex[i] <= position) {
				section = i;
			}
		}
		return section;
	}
}
