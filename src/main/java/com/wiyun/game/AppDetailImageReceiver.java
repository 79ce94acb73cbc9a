/*
 * Stores each downloaded bitmap in the app detail's image cache under its file path. It then
 * redraws the whole app info, so every image already cached is shown.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows the app icon, the market icons and the screenshot thumbnails of the app detail once they
 * are downloaded.
 */
final class AppDetailImageReceiver extends ImageReceiver {
	private final AppDetail detail;

	AppDetailImageReceiver(AppDetail detail) {
		this.detail = detail;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		detail.imageCache.put(filePath, bitmap);
		AppDetail.showAppInfo(detail);
	}
}
