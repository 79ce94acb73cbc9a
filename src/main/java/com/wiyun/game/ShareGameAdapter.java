/*
 * Shows ShareGame's friends with a tick on each picked one, or a single text row when the list is
 * empty. ShareGame.getEmptyState chooses between the two views: 1 means users, 2 means the text
 * row.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.wiyun.game.model.UserInfo;

/**
 * ShareGame's friends, each checked while picked; with no friends, one row that leads to the
 * user search.
 */
final class ShareGameAdapter extends BaseAdapter {
	private final ShareGame activity;

	ShareGameAdapter(ShareGame activity) {
		this.activity = activity;
	}

	public int getCount() {
		// An empty list still has one row, the text row.
		return activity.items.isEmpty() ? 1 : activity.items.size();
	}

	public Object getItem(int position) {
		return activity.getItem(position);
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
		// The state is shared by all rows, so every row uses one view type at a time.
		return activity.getEmptyState() == 1 ? FriendRows.USER : FriendRows.TEXT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (activity.getEmptyState() == 2) {
			// The row's text is the String that ShareGame.getItem returns in this state.
			return FriendRows.textRow(activity, convertView, parent, (String) getItem(position), false);
		}
		UserInfo user = (UserInfo) getItem(position);
		View row = FriendRows.userRow(activity, activity.bitmapCache, convertView, parent, user.getUserId(),
				user.getUsername(), user.getAvatar());
		FriendRows.setText(row, ViewIds.point_text, FriendRows.points(activity, user.getPoint()));
		CheckBox check = (CheckBox) row.findViewById(ViewIds.selectCheck);
		check.setVisibility(View.VISIBLE);
		// selectedUsers is keyed by the UserInfo itself, so the tick depends on UserInfo's equals
		// and hashCode.
		check.setChecked(activity.selectedUsers.containsKey(user));
		return row;
	}
}
