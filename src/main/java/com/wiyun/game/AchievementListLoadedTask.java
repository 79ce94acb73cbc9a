/*
 * Takes no rows, unlike AccomplishersLoadedTask; it only hides the progress and redraws from what
 * the list already holds.
 */
package com.wiyun.game;

/**
 * Runs on the UI thread once AchievementList has new rows: hides the progress, redraws the list.
 */
final class AchievementListLoadedTask implements Runnable {
	private final AchievementList list;

	AchievementListLoadedTask(AchievementList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.contentFrame);
		AchievementList.refreshAdapter(list);
	}
}
