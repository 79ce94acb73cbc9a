/*
 * Runs on the UI thread; it only clears the overlay and has the activity redraw from the players
 * it holds.
 */
package com.wiyun.game;

/**
 * A page of WhoIsPlaying's players arrived: the progress overlay goes and the list shows it.
 */
final class PlayersUpdatedTask implements Runnable {
	private final WhoIsPlaying activity;

	PlayersUpdatedTask(WhoIsPlaying activity) {
		this.activity = activity;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootFrame);
		activity.notifyListChanged();
	}
}
