/*
 * A background thread that reads and parses the bundled achievement JSON once per process, caching
 * the result in LocalData. It then fills the list's items on the UI thread and runs
 * AchievementListLoadedTask. The list is filled only when the intent names no app, or names this
 * app's own id.
 */
package com.wiyun.game;

import android.text.TextUtils;

import com.wiyun.game.model.Achievement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the game's achievements from the app's data file (res/raw/wiyun_achievements.json, the
 * same body as the server's achievement list) into AchievementList while logged out. Another
 * app's achievements are not kept on the device, so its list stays empty.
 */
final class LocalAchievementLoader extends Thread {
	private final AchievementList list;

	LocalAchievementLoader(AchievementList list) {
		this.list = list;
	}

	@Override
	public void run() {
		// Two loaders started together may both read the file; the later write just replaces an
		// equal list.
		List loaded = LocalData.achievements;
		if (loaded == null) {
			loaded = read();
			LocalData.achievements = loaded;
		}
		String appId = list.getIntent().getStringExtra("app_id");
		final List shown = TextUtils.isEmpty(appId) || appId.equals(list.getString(R.string.wiyun_app_id))
				? loaded : new ArrayList();
		list.runOnUiThread(new Runnable() {
			public void run() {
				list.items.clear();
				list.items.addAll(shown);
				new AchievementListLoadedTask(list).run();
			}
		});
	}

	private List read() {
		List result = new ArrayList();
		InputStream in = list.getResources().openRawResource(R.raw.wiyun_achievements);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The body is an object whose items array holds one achievement object per entry; a
			// missing array gives an empty list.
			JSONArray items = new JSONObject(out.toString("UTF-8")).optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); ++i) {
					Achievement achievement = Achievement.parse(items.getJSONObject(i));
					// Entries for which Achievement.parse returns null are skipped.
					if (achievement != null) {
						result.add(achievement);
					}
				}
			}
		} catch (IOException e) {
			// An unreadable file lists nothing.
		} catch (JSONException e) {
			// Likewise a malformed one.
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// Nothing is left to read.
			}
		}
		return result;
	}
}
