/*
 * On the UI thread, ends the club screen's progress overlay and has its list redrawn now that the
 * user is out.
 */
package com.wiyun.game;

/**
 * The user has left the fan club: the row now offers to join.
 */
final class LeaveFanClubDoneTask implements Runnable {
	private final FanClub club;

	LeaveFanClubDoneTask(FanClub club) {
		this.club = club;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		FanClub.notifyListChanged(club);
	}
}
