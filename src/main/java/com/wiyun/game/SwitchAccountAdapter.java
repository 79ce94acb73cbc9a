/*
 * Lists SwitchAccount's accounts with avatar, name and points, and shows a label on the account
 * that is logged in. The count is copied at construction and on each notifyDataSetChanged. Items
 * are read live from activity.accounts.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.UserInfo;

/**
 * The accounts of SwitchAccount: avatar, name and points, and a mark on the one logged in.
 */
final class SwitchAccountAdapter extends BaseAdapter {
	private final SwitchAccount activity;

	/**
	 * The row count as of the last notifyDataSetChanged: the accounts arrive on the dispatcher's
	 * thread, and the ListView must not see the count change before it is told.
	 */
	private int count;

	SwitchAccountAdapter(SwitchAccount activity) {
		this.activity = activity;
		// The first count, before any notification.
		count = activity.accounts.size();
	}

	@Override
	public void notifyDataSetChanged() {
		count = activity.accounts.size();
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		// Reads the live list; the frozen count keeps positions inside what the ListView knows.
		return activity.accounts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(LayoutIds.accountRow, parent, false);
		}
		UserInfo user = (UserInfo) getItem(position);
		((TextView) row.findViewById(ViewIds.name_text)).setText(user.getUsername());
		((TextView) row.findViewById(ViewIds.point_text)).setText(
				activity.getString(StringIds.accountPointsFormat, user.getPoint()));
		Bitmap avatar = ViewHelper.loadBitmap(activity.bitmapCache, false, "p_", user.getUserId(),
				user.getAvatar());
		((ImageView) row.findViewById(ViewIds.avatar_image)).setImageBitmap(avatar);
		// Marked only when logged in and the ids are equal.
		boolean current = GameSession.isLoggedIn() && user.getUserId().equals(GameSession.getUserId());
		// Set every bind, so a recycled row drops an old mark.
		row.findViewById(ViewIds.label).setVisibility(current ? View.VISIBLE : View.GONE);
		return row;
	}
}
