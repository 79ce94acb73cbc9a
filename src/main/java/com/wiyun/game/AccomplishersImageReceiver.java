/*
 * Stores each downloaded avatar in the activity's cache under its file path, then redraws so
 * getView picks it up from there.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an avatar in AchievementAccomplishers once it has been downloaded.
 */
final class AccomplishersImageReceiver extends ImageReceiver {
	private final AchievementAccomplishers activity;

	AccomplishersImageReceiver(AchievementAccomplishers activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		activity.bitmapCache.put(filePath, bitmap);
		activity.refreshAdapter();
	}
}
