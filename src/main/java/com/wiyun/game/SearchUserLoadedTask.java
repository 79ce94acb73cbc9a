/*
 * Posted once the search answered; the results are already in SearchUser when this runs.
 */
package com.wiyun.game;

/**
 * SearchUser's results arrived: the progress overlay goes and the list shows them.
 */
final class SearchUserLoadedTask implements Runnable {
	private final SearchUser activity;

	SearchUserLoadedTask(SearchUser activity) {
		this.activity = activity;
	}

	public void run() {
		// The overlay is hidden before the list is redrawn with the new results.
		ViewHelper.hideProgress(activity.contentView);
		SearchUser.refreshList(activity);
	}
}
