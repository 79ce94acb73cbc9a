/*
 * Does the same redraw as the join case: it relabels the second row and leaves alone the overlay
 * that a running request still needs.
 */
package com.wiyun.game;

/**
 * Another screen took the user out of this app's fans: the join / leave row follows isFan. A request
 * of this screen's own that is still running keeps its progress overlay.
 */
final class FanClubLeftElsewhereTask implements Runnable {
	private final FanClub club;

	FanClubLeftElsewhereTask(FanClub club) {
		this.club = club;
	}

	public void run() {
		FanClub.notifyListChanged(club);
	}
}
