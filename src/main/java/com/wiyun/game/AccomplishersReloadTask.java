/*
 * Puts the activity back to an empty list and asks for offset 0 of the All list.
 */
package com.wiyun.game;

/**
 * Runs on the UI thread after a friendship changed while AchievementAccomplishers shows its All
 * tab: the list starts again from its first page.
 */
final class AccomplishersReloadTask implements Runnable {
	private final AchievementAccomplishers activity;

	AccomplishersReloadTask(AchievementAccomplishers activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.showProgress(activity.contentFrame);
		AchievementAccomplishers.resetTotalCount(activity);
		activity.items.clear();
		AchievementAccomplishers.clearSelfFound(activity);
		// The refresh clears the old rows before the request goes out; the new request's id is
		// kept in requestId.
		activity.refreshAdapter();
		activity.requestId = ApiRequests.getAccomplishers(activity.appId, activity.achievementId, true, 0);
	}
}
