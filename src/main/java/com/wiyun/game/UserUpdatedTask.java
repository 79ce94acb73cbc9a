/*
 * Applies a fetched profile to UserDashboard's views after removing its progress overlay.
 */
package com.wiyun.game;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.wiyun.game.event.Response;
import com.wiyun.game.model.UserInfo;

/**
 * The user's profile arrived (already copied into the page's user): the header, the friend
 * button and the rows show it; a changed portrait is fetched again.
 */
public class UserUpdatedTask implements Runnable {
	private final UserDashboard activity;
	private final boolean avatarChanged;
	private final Response response;

	UserUpdatedTask(UserDashboard activity, boolean avatarChanged, Response response) {
		this.activity = activity;
		this.avatarChanged = avatarChanged;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootLayout);
		UserInfo user = activity.user;
		UserInfo profile = (UserInfo) response.data;
		// Only the friend and game counts are taken from the response; the other fields are read
		// from the page's user, so they must already be copied there before this runs.
		user.setFriendsCount(profile.getFriendsCount());
		user.setAppCount(profile.getAppCount());

		activity.usernameView.setText(user.getUsername());
		activity.lastPlayedView.setText(TextUtils.isEmpty(user.getLastAppName()) ? ""
				: String.format(activity.getString(StringIds.lastPlayedFormat), user.getLastAppName()));
		activity.levelView.setText(String.format(activity.getString(StringIds.levelFormat), user.getLevel()));
		activity.pointsView.setText(String.format(activity.getString(StringIds.pointsFormat), user.getPoint()));
		activity.followButton.setText(user.isMyFriend() ? StringIds.removeFriend : StringIds.addFriend);

		if (avatarChanged) {
			// With refresh set, loadBitmap shows the stored portrait at once and downloads the new
			// one, which UserDashboardImageReceiver puts in place later. No cache is used here.
			Bitmap bitmap = ViewHelper.loadBitmap(null, true, "p_", user.getUserId(), user.getAvatar());
			if (bitmap != null) {
				activity.avatarView.setImageBitmap(bitmap);
			}
		}
		// Redraws the rows with the new counts; a UserDashboardAdapter also recounts its rows at
		// this point, adding or dropping the location row.
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
