/*
 * Gives the list's content frame and the failed response to ErrorDialogTask.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Runs on the UI thread when AchievementList's request failed: hides the progress, shows the
 * error.
 */
final class AchievementListFailedTask extends ErrorDialogTask {
	AchievementListFailedTask(AchievementList list, Response response) {
		super(list, list.contentFrame, response);
	}
}
