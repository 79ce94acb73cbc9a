/*
 * Builds WhoIsPlaying's rows from its players, totalCount and hasSelf. The activity decides what
 * each position is: resolveRowType returns 1 for a label, 2 for a player, 3 for "show more", and
 * anything else for a text row, and getRowItem supplies that row's data.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wiyun.game.model.UserInfo;

/**
 * WhoIsPlaying's rows: a label, the current user, a label, then the players with a "show more"
 * row while the server holds more of them, or the row that offers to share the game.
 */
final class PlayersAdapter extends BaseAdapter {
	private final WhoIsPlaying activity;

	PlayersAdapter(WhoIsPlaying activity) {
		this.activity = activity;
	}

	/**
	 * The total counts the current user too, whose entry is left out of the "all" tab's list.
	 */
	private boolean hasMore() {
		// Example: a total of 12 with 9 players and hasSelf gives 12 > 10, so the "show more" row
		// appears.
		return activity.totalCount > activity.players.size() + (activity.hasSelf ? 1 : 0);
	}

	public int getCount() {
		if (activity.players.isEmpty()) {
			// Two labels, the current user and the share row.
			return 4;
		}
		// The two labels and the current user come first, then the players, then the "show more"
		// row if there are more.
		return 3 + activity.players.size() + (hasMore() ? 1 : 0);
	}

	public Object getItem(int position) {
		return activity.getRowItem(position);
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
		// Only player rows use the user layout; every other row shares the text layout, matching
		// the two view types.
		return activity.resolveRowType(position) == 2 ? FriendRows.USER : FriendRows.TEXT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Tells the ListView that rows differ, so it checks isEnabled for each one.
		return false;
	}

	/**
	 * The labels are not rows to tap.
	 */
	@Override
	public boolean isEnabled(int position) {
		return activity.resolveRowType(position) != 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		switch (activity.resolveRowType(position)) {
		case 1:
			return FriendRows.textRow(activity, convertView, parent, (String) getItem(position), true);
		case 2: {
			UserInfo user = (UserInfo) getItem(position);
			View row = FriendRows.userRow(activity, activity.bitmapCache, convertView, parent, user.getUserId(),
					user.getUsername(), user.getAvatar());
			FriendRows.setText(row, ViewIds.point_text, FriendRows.points(activity, user.getPoint()));
			return row;
		}
		case 3:
			return FriendRows.textRow(activity, convertView, parent, activity.getString(StringIds.friendsLoadMore),
					false);
		default:
			return FriendRows.textRow(activity, convertView, parent, (String) getItem(position), false);
		}
	}
}
