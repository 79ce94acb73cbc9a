package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of FriendList failed: the progress overlay goes and the error shows.
 */
final class FriendsErrorTask implements Runnable {
	private final FriendList list;
	private final Response response;

	FriendsErrorTask(FriendList list, Response response) {
		this.list = list;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(list.container);
		ViewHelper.showErrorAlert(list, response);
	}
}
