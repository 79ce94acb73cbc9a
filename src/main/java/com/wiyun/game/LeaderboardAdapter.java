/*
 * Serves LeaderboardList's rows from a snapshot of its display mode and leaderboards, taken at
 * construction and at each notifyDataSetChanged. Mode 1 gives one clickable row per Category; any
 * other mode gives a single disabled placeholder row.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wiyun.game.model.Category;

/**
 * The rows of LeaderboardList: one per leaderboard (name and description), or one placeholder
 * row when there is none.
 */
final class LeaderboardAdapter extends BaseAdapter {
	private final LeaderboardList list;
	/**
	 * The display mode and leaderboards as of the last notifyDataSetChanged: the list is filled on
	 * the dispatcher's thread, and the ListView must see neither the count nor a row's type change
	 * before it is told (it keeps a reused row's type).
	 */
	private int mode;
	private Object[] items;

	LeaderboardAdapter(LeaderboardList list) {
		this.list = list;
		snapshot();
	}

	private void snapshot() {
		mode = list.getDisplayMode();
		// The array copy detaches the rows from later changes to list.leaderboards; the
		// placeholder array holds one null, as its row needs no item.
		items = mode == 1 ? list.leaderboards.toArray() : new Object[1];
	}

	@Override
	public void notifyDataSetChanged() {
		// The snapshot must come before super, so the ListView's requery already sees the new
		// count and view types.
		snapshot();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return items.length;
	}

	public Object getItem(int position) {
		return items[position];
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
		// Leaderboard rows (mode 1) get type 0, so a placeholder TextView is never handed back as
		// a leaderboard row, or the reverse.
		return mode - 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mode == 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (mode != 1) {
			// A reused convertView here is always a placeholder row, because the view type keeps
			// the two layouts apart.
			TextView text = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			text.setText(StringIds.NO_LEADERBOARDS);
			return text;
		}
		View row = convertView != null ? convertView
				: list.getLayoutInflater().inflate(LayoutIds.score_list_row, parent, false);
		Category leaderboard = (Category) items[position];
		((TextView) row.findViewById(ViewIds.name_text)).setText(leaderboard.getName());
		TextView description = (TextView) row.findViewById(ViewIds.message_text);
		description.setText(leaderboard.getDescription());
		description.setVisibility(TextUtils.isEmpty(leaderboard.getDescription()) ? View.GONE : View.VISIBLE);
		// Only name and description apply to a leaderboard; the avatar, status, date, score and
		// point views of score_list_row are hidden.
		row.findViewById(ViewIds.avatar_image).setVisibility(View.GONE);
		row.findViewById(ViewIds.status_image).setVisibility(View.GONE);
		row.findViewById(ViewIds.date_text).setVisibility(View.GONE);
		row.findViewById(ViewIds.score_text).setVisibility(View.GONE);
		row.findViewById(ViewIds.point_text).setVisibility(View.GONE);
		return row;
	}
}
