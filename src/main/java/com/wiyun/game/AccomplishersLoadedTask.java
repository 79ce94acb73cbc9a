/*
 * Carries one page's rows and the server's total count from the request thread to the UI thread.
 */
package com.wiyun.game;

import java.util.List;

/**
 * Runs on the UI thread once AchievementAccomplishers has a new page: adds its rows (the list
 * changes on the UI thread only, where the adapter reads it), hides the progress, redraws the
 * list.
 */
final class AccomplishersLoadedTask implements Runnable {
	private final AchievementAccomplishers activity;
	private final List rows;
	private final int totalCount;

	AccomplishersLoadedTask(AchievementAccomplishers activity, List rows, int totalCount) {
		this.activity = activity;
		this.rows = rows;
		this.totalCount = totalCount;
	}

	public void run() {
		// The total is set before the refresh, so the load-more row compares the new counts.
		activity.totalCount = totalCount;
		activity.items.addAll(rows);
		ViewHelper.hideProgress(activity.contentFrame);
		activity.refreshAdapter();
	}
}
