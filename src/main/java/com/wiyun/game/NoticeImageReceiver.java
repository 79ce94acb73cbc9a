/*
 * Caches a downloaded bitmap in NoticeList under its file path, then redraws the list so rows that
 * need it load it from the cache.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

/**
 * A portrait shown in the notice list is downloaded: it goes into the list's cache and shows.
 */
final class NoticeImageReceiver extends ImageReceiver {
	private final NoticeList activity;

	NoticeImageReceiver(NoticeList activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		activity.bitmapCache.put(filePath, bitmap);
		// When no adapter is set the redraw is skipped, but the bitmap stays cached.
		if (activity.getListAdapter() != null) {
			((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
		}
	}
}
