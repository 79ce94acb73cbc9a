/*
 * Handles ScoreList's broadcasts. An image downloaded under the package's download directory is
 * decoded, cached by its file path and the list redrawn. A login puts the list in state 2 and
 * reloads it with the progress shown. A failed login switches to state 1 and reloads without
 * progress, only while still logged out and not already in state 1.
 */
package com.wiyun.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

/**
 * ScoreList's broadcasts: a downloaded avatar is shown; a login switches the screen to the online
 * scores, a failed login (while logged out) to the scores kept on the device.
 */
final class ScoreListReceiver extends BroadcastReceiver {
	private final ScoreList list;

	ScoreListReceiver(ScoreList list) {
		this.list = list;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.wiyun.game.IMAGE_DOWNLOADED".equals(action)) {
			String filePath = intent.getStringExtra("filePath");
			// Files outside the package's download directory belong to others and are ignored.
			if (filePath != null && filePath.startsWith(GameSession.getPackageDownloadDir())) {
				Bitmap bitmap = ImageManager.loadBitmapFromFile(filePath);
				if (bitmap != null) {
					// Cached under the full file path, then the rows are redrawn to pick it up.
					list.bitmapCache.put(filePath, bitmap);
					list.refreshList();
				}
			}
		} else if ("com.wiyun.game.LOGGED_IN".equals(action)) {
			ScoreList.applyState(list, 2);
			list.loadingView.setVisibility(View.VISIBLE);
			list.reload();
		} else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
			// A repeated failure broadcast, or one after the user has logged in meanwhile, changes
			// nothing.
			if (!GameSession.isLoggedIn() && list.getState() != 1) {
				ScoreList.applyState(list, 1);
				// The online rows go before the cached ones are read.
				list.refreshList();
				list.loadingView.setVisibility(View.GONE);
				list.reload();
			}
		}
	}
}
