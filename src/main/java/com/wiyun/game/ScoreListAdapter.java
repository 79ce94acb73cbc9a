/*
 * Draws ScoreList's online rows from a snapshot that SnapshotAdapter takes on each
 * notifyDataSetChanged, not from ScoreList's live fields. takeRowCount also copies the loaded and
 * total score counts, so isEnabled and the trailing row's text agree with the row count the
 * ListView was last told. Each row's type and item come from ScoreList.getRowType and getItem.
 * getView inflates one of three layouts by type and reuses convertView when given. Score rows are
 * filled by bindScore, which sets each view's visibility every time so that a recycled row never
 * keeps the previous player's state.
 */
package com.wiyun.game;

import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.NearbyPlayer;

/**
 * The online rows of ScoreList, laid out by its getRowType / getItem: headers (1), scores (2) and
 * the trailing row (3) that loads the next page or says why there is none.
 */
final class ScoreListAdapter extends SnapshotAdapter {
	/**
	 * The owning screen; every row's data, layout inflater, caches and formatters are read through
	 * it.
	 */
	private final ScoreList list;
	/**
	 * Loaded scores as of the last snapshot; compared with totalCount to decide whether the
	 * trailing row loads more.
	 */
	private int scoreCount;
	private int totalCount;

	ScoreListAdapter(ScoreList list) {
		this.list = list;
		snapshot();
	}

	/**
	 * Called by snapshot before any row is read; the two counts are copied here so that they stay
	 * fixed until the next notifyDataSetChanged.
	 */
	int takeRowCount() {
		totalCount = list.totalCount;
		scoreCount = list.scores.size();
		// State 1 shows no online rows at all. Otherwise there is one leading row, or three when
		// myScore is set, then one row per score, then the trailing row: myScore set with 10
		// scores gives 3 + 10 + 1 = 14 rows.
		return list.getState() == 1 ? 0 : (list.myScore == null ? 1 : 3) + scoreCount + 1;
	}

	int rowType(int position) {
		return list.getRowType(position);
	}

	Object rowItem(int position) {
		return list.getItem(position);
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Row types 1, 2 and 3 become view types 0, 1 and 2, within the 3 of getViewTypeCount; max
		// keeps any type below 1 at 0.
		return Math.max(types[position] - 1, 0);
	}

	@Override
	public boolean isEnabled(int position) {
		switch (types[position]) {
		case 2:
			return true;
		case 3:
			// The trailing row is tappable only while the server has more scores, e.g. 20 loaded
			// of 45.
			return scoreCount < totalCount;
		default:
			return false;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		switch (types[position]) {
		case 1: {
			TextView header = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.scores_header_row, parent, false));
			header.setText((String) getItem(position));
			return header;
		}
		case 2:
			return bindScore(convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.score_list_row, parent, false),
					(NearbyPlayer) getItem(position));
		default: {
			TextView text = (TextView) (convertView != null ? convertView
					: list.getLayoutInflater().inflate(LayoutIds.scores_text_row, parent, false));
			// Checked in order: more to load, then the end of a non-empty list, then a missing own
			// location on the nearby tab, then simply no scores.
			if (scoreCount < totalCount) {
				text.setText(StringIds.scores_load_more);
			} else if (scoreCount != 0) {
				text.setText(StringIds.scores_list_end);
			} else if (list.nearbyButton.isSelected() && !GameSession.hasLocation()) {
				text.setText(StringIds.scores_no_location);
			} else {
				text.setText(StringIds.scores_no_scores);
			}
			return text;
		}
		}
	}

	/**
	 * Fills a reused or new score_list_row with one player's avatar, rank and name, date, score,
	 * distance and online mark.
	 */
	private View bindScore(View row, NearbyPlayer player) {
		ImageView avatarImage = (ImageView) row.findViewById(ViewIds.avatar_image);
		avatarImage.setVisibility(View.VISIBLE);
		avatarImage.setImageBitmap(ViewHelper.loadBitmap(list.bitmapCache, false, "p_", player.getUserId(),
				player.getAvatar()));

		String name = player.getUsername();
		// A null or empty username shows the anonymous string instead.
		name = TextUtils.isEmpty(name) ? list.getString(StringIds.anonymous) : name;
		((TextView) row.findViewById(ViewIds.name_text)).setText(player.getRank() + ". " + name);

		TextView dateText = (TextView) row.findViewById(ViewIds.date_text);
		dateText.setVisibility(View.VISIBLE);
		dateText.setText(String.format(list.getString(StringIds.score_date_format),
				list.dateFormatter.format(list, player.getCreateTime())));

		// The same rule as the offline rows: the game's own scores are formatted.
		TextView scoreText = (TextView) row.findViewById(ViewIds.score_text);
		scoreText.setVisibility(View.VISIBLE);
		scoreText.setText(TextUtils.isEmpty(list.appId) ? GameSession.formatScore(player.getScore())
				: String.valueOf(player.getScore()));

		// How far away the player is, when both places are known.
		TextView pointText = (TextView) row.findViewById(ViewIds.point_text);
		if (player.hasLocation() && GameSession.hasLocation()) {
			// distanceBetween writes the distance in metres into meters[0]; dividing by 1000 gives
			// kilometres, so 2500 m shows as 2.5.
			float[] meters = new float[1];
			Location.distanceBetween(GameSession.getLatitude(), GameSession.getLongitude(), player.getLat(),
					player.getLon(), meters);
			pointText.setText(String.format(list.getString(StringIds.scores_distance_format), meters[0] / 1000f));
			pointText.setVisibility(View.VISIBLE);
		} else {
			// Hidden rather than left alone, since a recycled row could still show another
			// player's distance.
			pointText.setVisibility(View.GONE);
		}

		row.findViewById(ViewIds.message_text).setVisibility(View.GONE);
		// A non-zero status means the player is online now.
		row.findViewById(ViewIds.status_image).setVisibility(player.getStatus() != 0 ? View.VISIBLE : View.GONE);
		return row;
	}
}
