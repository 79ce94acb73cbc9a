/*
 * Runs on the UI thread after a load: it replaces the contents of the list's leaderboards, caches
 * a copy when the screen shows the game's own leaderboards, and tells the adapter to take its new
 * snapshot.
 */
package com.wiyun.game;

import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the leaderboards that LeaderboardList has just loaded in its list and shows them; the
 * game's own list (no app id) is kept in LeaderboardCache.
 */
final class LeaderboardsLoadedRunnable implements Runnable {
	private final LeaderboardList list;
	private final List leaderboards;

	LeaderboardsLoadedRunnable(LeaderboardList list, List leaderboards) {
		this.list = list;
		this.leaderboards = leaderboards;
	}

	public void run() {
		list.leaderboards.clear();
		list.leaderboards.addAll(leaderboards);
		if (TextUtils.isEmpty(list.getIntent().getStringExtra("app_id"))) {
			// A copy, so later changes to list.leaderboards never reach the cache.
			LeaderboardCache.cachedLeaderboards = new ArrayList(list.leaderboards);
		}
		ListAdapter adapter = list.getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
