/*
 * A UI-thread Runnable run after FanClub's info request. Unlike the "elsewhere" tasks, it hides
 * the overlay, and it redraws the list.
 */
package com.wiyun.game;

/**
 * The app's info has come: the join / leave row now follows whether the user is a fan.
 */
final class GameInfoLoadedTask implements Runnable {
	private final FanClub club;

	GameInfoLoadedTask(FanClub club) {
		this.club = club;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		FanClub.notifyListChanged(club);
	}
}
