/*
 * Caches each downloaded icon under its file path before redrawing, so bindAchievement finds it on
 * the next pass.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an achievement icon in AchievementList once it has been downloaded.
 */
final class AchievementListImageReceiver extends ImageReceiver {
	private final AchievementList list;

	AchievementListImageReceiver(AchievementList list) {
		this.list = list;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		list.bitmapCache.put(filePath, bitmap);
		AchievementList.refreshAdapter(list);
	}
}
