/*
 * Serves FanClub's fixed two-row list. Labels come from FanClub.getItemLabel, so a
 * notifyListChanged after isFan changes relabels the second row.
 */
package com.wiyun.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * FanClub's two rows: share, then join or leave (its label follows FanClub.isFan).
 */
final class FanClubAdapter extends BaseAdapter {
	private final FanClub club;

	FanClubAdapter(FanClub club) {
		this.club = club;
	}

	public int getCount() {
		// Always two rows, whatever the club's state.
		return 2;
	}

	public Object getItem(int position) {
		return FanClub.getItemLabel(club, position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView
				: club.getLayoutInflater().inflate(LayoutIds.fanClubRow, parent, false));
		// getView goes through getItem, so the text shown and the item reported are always the
		// same label.
		text.setText((CharSequence) getItem(position));
		return text;
	}
}
