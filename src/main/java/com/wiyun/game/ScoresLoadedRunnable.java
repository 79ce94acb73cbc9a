package com.wiyun.game;

import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Shows the leaderboards that LeaderboardList has just loaded; the game's own list (no app id) is
 * kept in LeaderboardCache.
 */
final class ScoresLoadedRunnable implements Runnable {
	private final LeaderboardList list;

	ScoresLoadedRunnable(LeaderboardList list) {
		this.list = list;
	}

	public void run() {
		if (TextUtils.isEmpty(list.getIntent().getStringExtra("app_id"))) {
			LeaderboardCache.cachedLeaderboards = new ArrayList(list.scores);
		}
		ListAdapter adapter = list.getListAdapter();
		if (adapter != null) {
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
