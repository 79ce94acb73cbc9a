package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Runs on the UI thread when AchievementList's request failed: hides the progress, shows the
 * error.
 */
final class AchievementListFailedTask implements Runnable {
	private final AchievementList list;
	private final Response response;

	AchievementListFailedTask(AchievementList list, Response response) {
		this.list = list;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(list.contentFrame);
		ViewHelper.showErrorAlert(list, response);
	}
}
