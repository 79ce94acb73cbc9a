/*
 * Builds NoticeList's rows from the activity's notices and totalCount. getItem is left to the
 * activity, and the row kind follows from the item: a Notification gets a notice row, and anything
 * else a text row. A null item is the "more" row and a String is the placeholder.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.Notification;

/**
 * The notice list's rows: each notice (the sender's portrait, the text, how long ago), then a
 * "more notices" row while the server has more; a placeholder line when there are none.
 */
public class NoticeListAdapter extends BaseAdapter {
	private final NoticeList activity;

	NoticeListAdapter(NoticeList activity) {
		this.activity = activity;
	}

	public int getCount() {
		int n = activity.notices.size();
		// With no notices there is still one row, the placeholder.
		if (n == 0) {
			return 1;
		}
		// Example: 20 shown of 45 gives 21 rows, the last being the "more" row; 45 of 45 gives 45.
		return activity.totalCount > n ? n + 1 : n;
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
		// Only notice rows use type 0; the "more" row and the placeholder share type 1 and its
		// text layout.
		return getItem(position) instanceof Notification ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is tappable while there are notices; the lone placeholder is not.
		return !activity.notices.isEmpty();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		if (!(item instanceof Notification)) {
			TextView row = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(activity).inflate(LayoutIds.homeTextRow, parent, false));
			row.setText(item == null ? activity.getString(StringIds.moreNotices) : (String) item);
			return row;
		}

		View row = convertView != null ? convertView
				: LayoutInflater.from(activity).inflate(LayoutIds.noticeRow, parent, false);
		Notification notice = (Notification) item;
		((TextView) row.findViewById(ViewIds.text1)).setText(notice.getBody());
		((TextView) row.findViewById(ViewIds.date_text)).setText(activity.dateFormatter.format(activity, notice.getTime()));
		// A notice with no user id gets no portrait.
		Bitmap portrait = TextUtils.isEmpty(notice.getUserId()) ? null
				: ViewHelper.loadBitmap(activity.bitmapCache, false, "p_", notice.getUserId(), notice.getAvatar());
		ImageView icon = (ImageView) row.findViewById(ViewIds.icon);
		if (portrait != null) {
			icon.setImageBitmap(portrait);
		} else {
			// Cleared on purpose: a recycled row would otherwise keep the portrait of the notice
			// it showed before.
			icon.setImageDrawable(null);
		}
		return row;
	}
}
