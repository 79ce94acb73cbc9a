package com.wiyun.game;

/**
 * The friend request went out: the user is told it waits for the other's answer.
 */
public class FriendRequestSentTask implements Runnable {
	private final UserDashboard activity;

	FriendRequestSentTask(UserDashboard activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootLayout);
		// No alert is shown on a screen that is closing; the overlay is hidden either way.
		if (!activity.isFinishing()) {
			ViewHelper.showInfoAlert(activity, activity.getString(StringIds.addFriend),
					String.format(activity.getString(StringIds.friendRequestSent), activity.user.getUsername()));
		}
	}
}
