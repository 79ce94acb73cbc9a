/*
 * Runs on the UI thread once UseAnotherAccount's password login has found the user. It hides the
 * overlay and opens LoginOrSwitch through the current navigator, passing the user's id, name,
 * points and avatar as extras.
 */
package com.wiyun.game;

import android.content.Intent;

import com.wiyun.game.model.UserInfo;

/**
 * The password login of UseAnotherAccount (type 6) found the user while the page shows inside the
 * home: LoginOrSwitch opens there with that user, to log in as them.
 */
final class EmbeddedLoginTask implements Runnable {
	private final UseAnotherAccount activity;
	private final UserInfo user;

	EmbeddedLoginTask(UseAnotherAccount activity, UserInfo user) {
		this.activity = activity;
		this.user = user;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootLayout);
		Intent intent = new Intent();
		// The extras describe an existing account; embedded marks that the page opens inside the
		// home.
		intent.putExtra("new_user", false);
		intent.putExtra("user_id", user.getUserId());
		intent.putExtra("username", user.getUsername());
		intent.putExtra("points", user.getPoint());
		intent.putExtra("avatar_url", user.getAvatar());
		intent.putExtra("embedded", true);
		GameSession.navigator.open(LoginOrSwitch.class, intent);
	}
}
