/*
 * Supplies the profile page's two or three text rows from UserDashboard's user. The rows are
 * recounted only when the adapter is notified, so the count the ListView holds always matches what
 * getView can draw.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wiyun.game.model.UserInfo;

/**
 * The rows of a user's profile page: their friends, their games and, when they share it, their
 * place on the map (positions 0, 1, 2, as UserDashboard opens them).
 */
public class UserDashboardAdapter extends BaseAdapter {
	private final UserDashboard activity;

	/**
	 * The row count as of the last notifyDataSetChanged: the profile arrives on the dispatcher's
	 * thread, and the ListView must not see the count change before it is told.
	 */
	private int count;

	UserDashboardAdapter(UserDashboard activity) {
		this.activity = activity;
		count = rowCount();
	}

	private int rowCount() {
		// The location row is always added last, so positions 0 and 1 never move.
		return activity.user.hasLocation() ? 3 : 2;
	}

	@Override
	public void notifyDataSetChanged() {
		count = rowCount();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		// The item is simply the position, boxed.
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(LayoutIds.homeTextRow, parent, false));
		UserInfo user = activity.user;
		if (position == 0) {
			row.setText(String.format(activity.getString(StringIds.userFriendsRow), user.getFriendsCount()));
		} else if (position == 1) {
			row.setText(String.format(activity.getString(StringIds.userGamesRow), user.getAppCount()));
		} else {
			row.setText(StringIds.userLocationRow);
		}
		return row;
	}
}
