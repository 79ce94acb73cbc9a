/*
 * Runs on the UI thread after a friend is removed on UserDashboard. It hides the progress overlay,
 * relabels the follow button and shows a toast naming the former friend.
 */
package com.wiyun.game;

import android.widget.Toast;

import com.wiyun.game.event.Response;

/**
 * The user is no longer a friend: the button offers to add them again (the profile is being
 * fetched anew).
 */
public class DeleteFriendDoneTask implements Runnable {
	private final UserDashboard activity;

	/**
	 * The response is not kept; only the screen is needed.
	 */
	DeleteFriendDoneTask(UserDashboard activity, Response response) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootLayout);
		activity.followButton.setText(StringIds.addFriend);
		Toast.makeText(activity, String.format(activity.getString(StringIds.friendRemoved),
				activity.user.getUsername()), Toast.LENGTH_SHORT).show();
	}
}
