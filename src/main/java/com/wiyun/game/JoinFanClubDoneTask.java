/*
 * On the UI thread, ends the club screen's progress overlay and has its list redrawn with the new
 * membership.
 */
package com.wiyun.game;

/**
 * The user has joined the fan club: the row now offers to leave.
 */
final class JoinFanClubDoneTask implements Runnable {
	private final FanClub club;

	JoinFanClubDoneTask(FanClub club) {
		this.club = club;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		FanClub.notifyListChanged(club);
	}
}
