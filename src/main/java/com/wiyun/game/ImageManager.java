package com.wiyun.game;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The SDK's local store: scores that could not be sent, kept in a database in the app's files.
 */
public final class ImageManager {
	private static SQLiteDatabase db;
	private static int users;

	/**
	 * Opens the store; each init is paired with a release.
	 */
	public static synchronized void init(File dir) {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wiyun.db"), null);
			// Columns: _id, leaderboard_id, user_id, score, time (ms).
			db.execSQL("CREATE TABLE IF NOT EXISTS pending_score (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "leaderboard_id TEXT, user_id TEXT, score INTEGER, time INTEGER)");
		}
		users++;
	}

	public static synchronized void release() {
		if (--users == 0) {
			db.close();
			db = null;
		}
	}

	public static synchronized void savePendingScore(PendingScore pendingScore) {
		ContentValues values = new ContentValues();
		values.put("leaderboard_id", pendingScore.leaderboardId);
		values.put("user_id", GameSession.getUserId());
		values.put("score", pendingScore.score);
		values.put("time", System.currentTimeMillis());
		db.insert("pending_score", null, values);
	}
}
