/*
 * Builds the rows of the accomplishers screen from the activity's items and counts. The types
 * array, filled through SnapshotAdapter, gives each position's row type, which getItemViewType,
 * isEnabled and getView all read. takeRowCount also refreshes more, which decides whether the last
 * row offers to load more or marks the end. User rows get an avatar from the activity's bitmap
 * cache, the name or an anonymous fallback, the unlock date and the points.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.UserRank;

/**
 * The rows of AchievementAccomplishers, laid out by its row types: the title (1), the players who
 * unlocked the achievement (2), the load-more row (3) and the empty-list message (4).
 */
final class AccomplishersAdapter extends SnapshotAdapter {
	private final AchievementAccomplishers activity;
	/**
	 * Whether the server holds more rows than were loaded; its total counts the own row that the
	 * Friends tab leaves out.
	 */
	private boolean more;

	AccomplishersAdapter(AchievementAccomplishers activity) {
		this.activity = activity;
		snapshot();
	}

	int takeRowCount() {
		// Example: 3 items with selfFound and a total of 5 gives 5 > 4, so more is true; with a
		// total of 4 it is false.
		more = activity.totalCount > activity.items.size() + (activity.selfFound ? 1 : 0);
		// One title row, then either the empty message or the items plus the load-more row: 3
		// items give 5 rows, none give 2.
		return 1 + (activity.items.isEmpty() ? 1 : activity.items.size() + 1);
	}

	int rowType(int position) {
		return AchievementAccomplishers.rowTypeAt(activity, position);
	}

	Object rowItem(int position) {
		return AchievementAccomplishers.itemAt(activity, position);
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Row types run from 1 to 4, while view types must lie from 0 to getViewTypeCount() - 1,
		// hence the shift.
		return types[position] - 1;
	}

	@Override
	public boolean isEnabled(int position) {
		switch (types[position]) {
		case 2:
			return true;
		case 3:
			// Once everything is loaded, the end-of-list row is not clickable.
			return more;
		default:
			return false;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView always has the layout of this row type, because getItemViewType
		// groups views by type.
		switch (types[position]) {
		case 1: {
			TextView title = (TextView) (convertView != null ? convertView
					: activity.getLayoutInflater().inflate(LayoutIds.scores_header_row, parent, false));
			title.setText((String) getItem(position));
			return title;
		}
		case 2:
			return bindUser(convertView != null ? convertView
					: activity.getLayoutInflater().inflate(LayoutIds.score_list_row, parent, false),
					(UserRank) getItem(position));
		case 3: {
			TextView text = (TextView) (convertView != null ? convertView
					: activity.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			text.setText(more ? StringIds.scores_load_more
					: StringIds.scores_list_end);
			return text;
		}
		default: {
			TextView text = (TextView) (convertView != null ? convertView
					: activity.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			text.setText((String) getItem(position));
			return text;
		}
		}
	}

	private View bindUser(View row, UserRank user) {
		ImageView avatarImage = (ImageView) row.findViewById(ViewIds.avatar_image);
		// Looked up through bitmapCache with the p_ prefix and user id; AccomplishersImageReceiver
		// puts downloaded images into that cache and redraws.
		avatarImage.setImageBitmap(ViewHelper.loadBitmap(activity.bitmapCache, false, "p_", user.getUserId(),
				user.getAvatar()));

		String name = user.getUsername();
		((TextView) row.findViewById(ViewIds.name_text)).setText(TextUtils.isEmpty(name)
				? activity.getString(StringIds.anonymous) : name);

		((TextView) row.findViewById(ViewIds.date_text)).setText(String.format(
				activity.getString(StringIds.scores_unlocked_format),
				activity.dateFormatter.format(activity, user.getCompleteTime())));

		((TextView) row.findViewById(ViewIds.score_text)).setText(String.format(
				activity.getString(StringIds.scores_points_format), user.getPoint()));

		row.findViewById(ViewIds.point_text).setVisibility(View.GONE);
		row.findViewById(ViewIds.message_text).setVisibility(View.GONE);
		// A non-zero status means the player is online now.
		row.findViewById(ViewIds.status_image).setVisibility(user.getStatus() != 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
