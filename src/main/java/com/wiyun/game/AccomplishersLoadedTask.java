package com.wiyun.game;

/**
 * Runs on the UI thread once AchievementAccomplishers has a new page: hides the progress, redraws
 * the list.
 */
final class AccomplishersLoadedTask implements Runnable {
	private final AchievementAccomplishers activity;

	AccomplishersLoadedTask(AchievementAccomplishers activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.hideProgress(activity.contentFrame);
		activity.refreshAdapter();
	}
}
