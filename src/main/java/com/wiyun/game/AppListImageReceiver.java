/*
 * Stores each downloaded bitmap in the app list's bitmap cache under its file path. It then tells
 * the list to redraw, so its rows can pick the image up.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows the app icons and the avatar of the app list once they are downloaded.
 */
final class AppListImageReceiver extends ImageReceiver {
	private final UserAppList appList;

	AppListImageReceiver(UserAppList appList) {
		this.appList = appList;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		appList.bitmapCache.put(filePath, bitmap);
		appList.notifyListChanged();
	}
}
