/*
 * Clears WhoIsPlaying's player state, redraws it empty under the progress overlay, then requests
 * the players again.
 */
package com.wiyun.game;

/**
 * A friend was removed while WhoIsPlaying shows the friends tab: that tab loads again from the
 * first page.
 */
final class RefreshPlayersTask implements Runnable {
	private final WhoIsPlaying activity;

	RefreshPlayersTask(WhoIsPlaying activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.showProgress(activity.rootFrame);
		activity.totalCount = 0;
		activity.players.clear();
		// hasSelf is reset too, so hasMore counts only what the new load brings.
		activity.hasSelf = false;
		activity.notifyListChanged();
		// The new request id is stored on the activity.
		activity.requestId = ApiRequests.loadPlayers(activity.appId, true, 0);
	}
}
