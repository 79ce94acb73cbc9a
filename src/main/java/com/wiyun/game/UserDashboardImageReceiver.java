/*
 * Receives every downloaded image and keeps only the current user's portrait.
 */
package com.wiyun.game;

import android.graphics.Bitmap;

/**
 * Shows the user's portrait on the profile page once it is downloaded.
 */
final class UserDashboardImageReceiver extends ImageReceiver {
	private final UserDashboard activity;

	UserDashboardImageReceiver(UserDashboard activity) {
		this.activity = activity;
	}

	@Override
	void onImage(String filePath, Bitmap bitmap) {
		// The path matches the one ViewHelper.loadBitmap builds from prefix "p_" and the user's
		// id, so other users' images and other files are ignored.
		if (filePath.equals(GameSession.getPackageDownloadDir() + "p_" + activity.user.getUserId())) {
			activity.avatarView.setImageBitmap(bitmap);
		}
	}
}
