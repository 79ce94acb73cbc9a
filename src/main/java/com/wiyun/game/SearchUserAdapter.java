/*
 * Lists SearchUser's results, read from activity.results, and builds each row with the shared
 * FriendRows helpers plus a points line.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.wiyun.game.model.UserInfo;

/**
 * The players SearchUser found: avatar, name and points.
 */
final class SearchUserAdapter extends BaseAdapter {
	private final SearchUser activity;

	SearchUserAdapter(SearchUser activity) {
		this.activity = activity;
	}

	public int getCount() {
		// The live results list, so the screen must call notifyDataSetChanged after changing it.
		return activity.results.size();
	}

	public Object getItem(int position) {
		return SearchUser.resultAt(activity, position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfo user = (UserInfo) getItem(position);
		// FriendRows reuses convertView and loads the avatar through the activity's bitmap cache.
		View row = FriendRows.userRow(activity, activity.bitmapCache, convertView, parent, user.getUserId(),
				user.getUsername(), user.getAvatar());
		FriendRows.setText(row, ViewIds.point_text, FriendRows.points(activity, user.getPoint()));
		return row;
	}
}
