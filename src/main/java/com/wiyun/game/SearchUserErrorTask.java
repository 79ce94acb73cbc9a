package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * SearchUser's search failed: the progress overlay goes and the error shows.
 */
final class SearchUserErrorTask implements Runnable {
	private final SearchUser activity;
	private final Response response;

	SearchUserErrorTask(SearchUser activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.contentView);
		ViewHelper.showErrorAlert(activity, response);
	}
}
