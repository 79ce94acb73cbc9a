/*
 * Callback for a downloaded avatar. It caches the bitmap under its file path and redraws
 * FriendList, whose rows then find it in the cache.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows an avatar in FriendList once it has been downloaded.
 */
final class FriendImageReceiver extends ImageReceiver {
	private final FriendList list;

	FriendImageReceiver(FriendList list) {
		this.list = list;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		list.bitmapCache.put(filePath, bitmap);
		list.refresh();
	}
}
