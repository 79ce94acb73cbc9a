/*
 * Posted to the UI thread. It only redraws FanClub's list and, unlike GameInfoLoadedTask, does not
 * touch the progress overlay.
 */
package com.wiyun.game;

/**
 * Another screen made the user a fan of this app: the join / leave row follows isFan. A request
 * of this screen's own that is still running keeps its progress overlay.
 */
final class FanClubJoinedElsewhereTask implements Runnable {
	private final FanClub club;

	FanClubJoinedElsewhereTask(FanClub club) {
		this.club = club;
	}

	public void run() {
		FanClub.notifyListChanged(club);
	}
}
