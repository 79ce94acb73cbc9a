/*
 * Caches each downloaded image under its path and redraws the list; the definition's icon also
 * goes straight into the header.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows the images that SendChallenge's rows and header asked for once they are downloaded.
 */
final class SendChallengeReceiver extends ImageReceiver {
	private final SendChallenge challenge;

	SendChallengeReceiver(SendChallenge challenge) {
		this.challenge = challenge;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		challenge.bitmapCache.put(filePath, bitmap);
		// The header's icon path is the download directory plus "def_" plus the definition id; a
		// null definition skips this check.
		if (challenge.definition != null && filePath.equals(GameSession.getPackageDownloadDir() + "def_" + challenge.definition.getId())) {
			challenge.avatarImage.setImageBitmap(bitmap);
		}
		challenge.refreshList();
	}
}
