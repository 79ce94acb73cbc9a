/*
 * Turns AchievementList's items into rows, using the row types in types for view types,
 * clickability and binding; takeRowCount also sets more, which the last row reads. Achievement
 * rows show a cached icon, the name and description or secret placeholders, the points, and the
 * unlock date or a locked label; the point and status views of the shared row layout are hidden.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.Achievement;

/**
 * The rows of AchievementList, laid out by its row types: achievements (1), the load-more row (2)
 * and the empty-list message (3).
 */
final class AchievementListAdapter extends SnapshotAdapter {
	private final AchievementList list;
	private boolean more;

	AchievementListAdapter(AchievementList list) {
		this.list = list;
		snapshot();
	}

	int takeRowCount() {
		// Example: with 10 items of 25 on the server, more is true; at 25 of 25 the last row shows
		// the end text.
		more = list.totalCount > list.items.size();
		// There is no title row here: an empty list is just its message, otherwise the items plus
		// one load-more row.
		return list.items.isEmpty() ? 1 : list.items.size() + 1;
	}

	int rowType(int position) {
		return AchievementList.rowTypeAt(list, position);
	}

	Object rowItem(int position) {
		return list.getItemAt(position);
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Types 1 to 3 become view types 0 to 2.
		return types[position] - 1;
	}

	@Override
	public boolean isEnabled(int position) {
		switch (types[position]) {
		case 1:
			// Only the server's achievements open their accomplishers.
			return !list.localOnly;
		case 2:
			return more;
		default:
			return false;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView, when given, comes from a row of the same view type, so its layout matches.
		switch (types[position]) {
		case 1:
			return bindAchievement(convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.score_list_row, parent, false),
					(Achievement) getItem(position));
		case 2: {
			TextView text = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			text.setText(more ? StringIds.scores_load_more : StringIds.scores_list_end);
			return text;
		}
		default: {
			TextView text = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			text.setText((String) getItem(position));
			return text;
		}
		}
	}

	private View bindAchievement(View row, Achievement achievement) {
		ImageView iconImage = (ImageView) row.findViewById(ViewIds.avatar_image);
		// The icon is looked up under the ach_ prefix and achievement id;
		// AchievementListImageReceiver fills that cache.
		iconImage.setImageBitmap(ViewHelper.loadBitmap(list.bitmapCache, false, "ach_", achievement.getId(),
				achievement.getIcon()));

		// A secret achievement shows what it is only once unlocked.
		boolean hidden = achievement.isSecret() && !achievement.isCompleted();
		((TextView) row.findViewById(ViewIds.name_text)).setText(hidden
				? list.getString(StringIds.scores_secret_achievement) : achievement.getName());
		TextView descriptionText = (TextView) row.findViewById(ViewIds.message_text);
		String description = hidden ? list.getString(StringIds.scores_secret_achievement_description)
				: achievement.getDescription();
		descriptionText.setText(description);
		// An empty description is hidden so the row does not keep a blank line.
		descriptionText.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

		((TextView) row.findViewById(ViewIds.score_text)).setText(String.format(
				list.getString(StringIds.scores_points_format), achievement.getPoint()));

		TextView dateText = (TextView) row.findViewById(ViewIds.date_text);
		if (achievement.isCompleted()) {
			dateText.setText(String.format(list.getString(StringIds.scores_unlocked_format),
					list.dateFormatter.format(list, achievement.getCompleteTime())));
		} else {
			dateText.setText(StringIds.scores_locked);
		}

		// score_list_row is also used by the accomplishers list, so the views this row does not
		// use are hidden.
		row.findViewById(ViewIds.point_text).setVisibility(View.GONE);
		row.findViewById(ViewIds.status_image).setVisibility(View.GONE);
		return row;
	}
}
