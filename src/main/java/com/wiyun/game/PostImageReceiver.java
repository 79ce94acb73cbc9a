/*
 * Caches the downloaded bitmap in PostList's cache under its file path, then redraws the rows when
 * an adapter is set.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

/**
 * Shows a downloaded avatar in PostList's rows.
 */
final class PostImageReceiver extends ImageReceiver {
	private final PostList list;

	PostImageReceiver(PostList list) {
		this.list = list;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		list.bitmapCache.put(filePath, bitmap);
		if (list.getListAdapter() != null) {
			((BaseAdapter) list.getListAdapter()).notifyDataSetChanged();
		}
	}
}
