/*
 * Opens ImageManager on the app's files dir, runs the query and releases the manager again, even
 * if the query throws. The open Cursor is then passed to the UI thread. That thread is responsible
 * for closing it.
 */
package com.wiyun.game;

import android.database.Cursor;

/**
 * Reads the scores of ScoreList's leaderboard that were kept on the device (ImageManager's
 * pending_score table) and hands them to the list on the UI thread.
 */
final class CachedScoreQueryThread extends Thread {
	private final ScoreList list;

	CachedScoreQueryThread(ScoreList list) {
		this.list = list;
	}

	@Override
	public void run() {
		final Cursor cursor;
		ImageManager.init(list.getFilesDir());
		try {
			cursor = ImageManager.queryPendingScores(list.leaderboardId);
		} finally {
			ImageManager.release();
		}
		list.runOnUiThread(new Runnable() {
			public void run() {
				// The screen may have closed or gone online meanwhile.
				if (list.isFinishing() || list.getState() != 1) {
					// Nothing else will read this cursor, so it is closed here.
					cursor.close();
				} else {
					ScoreList.showCachedScores(list, cursor);
				}
			}
		});
	}
}
