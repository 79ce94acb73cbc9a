/*
 * Clears UserDashboard's progress overlay and shows the failed response's error text in an alert.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of the user's profile page failed (the profile, add friend, delete friend): the
 * progress goes and the error shows.
 */
public class UserDashboardErrorTask implements Runnable {
	private final UserDashboard activity;
	private final Response response;

	UserDashboardErrorTask(UserDashboard activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootLayout);
		// The overlay is removed even from a closing page, but the alert is shown only while the
		// page stays open.
		if (!activity.isFinishing()) {
			ViewHelper.showErrorAlert(activity, response);
		}
	}
}
