/*
 * Passes the activity's content frame and the failed response to ErrorDialogTask, which does all
 * the work.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Runs on the UI thread when AchievementAccomplishers' request failed: hides the progress, shows
 * the error.
 */
final class AccomplishersFailedTask extends ErrorDialogTask {
	AccomplishersFailedTask(AchievementAccomplishers activity, Response response) {
		super(activity, activity.contentFrame, response);
	}
}
