/*
 * Subclasses get only images whose broadcast path lies inside the package's download folder and
 * that decode to a bitmap; other broadcasts and undecodable files are dropped without a call to
 * onImage.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Takes the IMAGE_DOWNLOADED broadcasts of ViewHelper.loadBitmap: an image stored in the download
 * folder is loaded and handed to the screen.
 */
abstract class ImageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String filePath = intent.getStringExtra("filePath");
		if (filePath != null && filePath.startsWith(GameSession.getPackageDownloadDir())) {
			Bitmap bitmap = ImageManager.loadBitmapFromFile(filePath);
			if (bitmap != null) {
				onImage(filePath, bitmap);
			}
		}
	}

	abstract void onImage(String filePath, Bitmap bitmap);
}
