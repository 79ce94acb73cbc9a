package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an avatar in WhoIsPlaying once it has been downloaded.
 */
final class ImageDownloadReceiver2 extends ImageReceiver {
	private final WhoIsPlaying activity;

	ImageDownloadReceiver2(WhoIsPlaying activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		activity.bitmapCache.put(filePath, bitmap);
		activity.notifyListChanged();
	}
}
