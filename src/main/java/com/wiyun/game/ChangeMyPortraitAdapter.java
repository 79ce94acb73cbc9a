/*
 * Lists the three portrait actions as text rows for ChangeMyPortrait's list. A row's position is
 * also its item id.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The portrait menu, in the order of ChangeMyPortrait.toActionCode: take a photo, choose a
 * picture, remove the portrait.
 */
final class ChangeMyPortraitAdapter extends BaseAdapter {
	/**
	 * Order matters: a row's position is what a tap reports, so reordering this array changes
	 * which action a tap means.
	 */
	private static final int[] ROW_TEXTS = {
			StringIds.portraitTakePhoto,
			StringIds.portraitChoosePicture,
			StringIds.portraitRemove
	};

	private final ChangeMyPortrait activity;

	ChangeMyPortraitAdapter(ChangeMyPortrait activity) {
		this.activity = activity;
	}

	public int getCount() {
		return ROW_TEXTS.length;
	}

	public Object getItem(int position) {
		return activity.getString(ROW_TEXTS[position]);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A row is inflated only when the list has none to recycle; its text is set on every bind.
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(LayoutIds.accountMenuRow, parent, false);
		}
		((TextView) row.findViewById(ViewIds.text1)).setText(ROW_TEXTS[position]);
		return row;
	}
}
