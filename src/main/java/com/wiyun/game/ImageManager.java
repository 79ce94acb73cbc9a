/*
 * Keeps one shared SQLite database, opened by the first init and closed by the release that brings
 * the count of users back to zero, so several screens can share it. Unsent scores are inserted
 * with the current user id and time, and are later read back per leaderboard as a detached copy.
 * Every database method needs an init that has not yet been released, since db is null otherwise.
 * Loading a bitmap is a plain file decode and needs no database.
 */
package com.wiyun.game;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The SDK's local store: scores that could not be sent, kept in a database in the app's files,
 * and the downloaded images.
 */
public final class ImageManager {
	private static SQLiteDatabase db;
	/**
	 * Number of init calls not yet matched by a release; the database stays open while it is above
	 * zero.
	 */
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
		// For example two inits then one release leave users at 1 and the database open; the
		// second release closes it.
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

	/**
	 * The image in the file, or null when it is missing or not an image.
	 */
	public static Bitmap loadBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The scores kept on this device for a leaderboard, best first, with the table's columns (_id,
	 * leaderboard_id, user_id, score, time). They are copied out of the database, so the cursor
	 * stays readable after release.
	 */
	public static synchronized android.database.Cursor queryPendingScores(String leaderboardId) {
		android.database.Cursor c = db.rawQuery("SELECT _id, leaderboard_id, user_id, score, time FROM pending_score"
				+ " WHERE leaderboard_id = ? ORDER BY score DESC, time", new String[] { String.valueOf(leaderboardId) });
		try {
			android.database.MatrixCursor copy = new android.database.MatrixCursor(c.getColumnNames(), c.getCount());
			while (c.moveToNext()) {
				copy.addRow(new Object[] { c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getLong(4) });
			}
			return copy;
		} finally {
			c.close();
		}
	}
}
