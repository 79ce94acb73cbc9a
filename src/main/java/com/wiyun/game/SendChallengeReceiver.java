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
		if (challenge.bidRange != null && filePath.equals(GameSession.getPackageDownloadDir() + "def_" + challenge.bidRange.getId())) {
			challenge.avatarImage.setImageBitmap(bitmap);
		}
		challenge.refreshList();
	}
}
