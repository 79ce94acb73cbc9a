/*
 * Puts every downloaded image into WhoIsPlaying's cache under its file path, the same key
 * loadBitmap looks it up by, and has the list redraw so its rows pick the image up.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an avatar in WhoIsPlaying once it has been downloaded.
 */
final class WhoIsPlayingImageReceiver extends ImageReceiver {
	private final WhoIsPlaying activity;

	WhoIsPlayingImageReceiver(WhoIsPlaying activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		activity.bitmapCache.put(filePath, bitmap);
		activity.notifyListChanged();
	}
}
