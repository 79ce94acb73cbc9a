/*
 * The activity's cache gets the bitmap under its file path, and the list is redrawn so that rows
 * now find it.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an avatar in SearchUser once it has been downloaded.
 */
final class SearchUserReceiver extends ImageReceiver {
	private final SearchUser activity;

	SearchUserReceiver(SearchUser activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		activity.bitmapCache.put(filePath, bitmap);
		SearchUser.refreshList(activity);
	}
}
