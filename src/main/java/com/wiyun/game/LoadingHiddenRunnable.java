/*
 * Must run on the UI thread, as it removes the progress overlay from the list's content frame.
 */
package com.wiyun.game;

/**
 * Hides the progress overlay of LeaderboardList once its request has been answered.
 */
final class LoadingHiddenRunnable implements Runnable {
	private final LeaderboardList list;

	LoadingHiddenRunnable(LeaderboardList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.contentFrame);
	}
}
