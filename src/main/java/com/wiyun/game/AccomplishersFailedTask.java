package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Runs on the UI thread when AchievementAccomplishers' request failed: hides the progress, shows
 * the error.
 */
final class AccomplishersFailedTask implements Runnable {
	private final AchievementAccomplishers activity;
	private final Response response;

	AccomplishersFailedTask(AchievementAccomplishers activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.contentFrame);
		ViewHelper.showErrorAlert(activity, response);
	}
}
