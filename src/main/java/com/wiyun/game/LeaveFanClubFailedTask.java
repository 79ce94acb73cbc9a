package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Leaving the fan club failed: the error is shown.
 */
final class LeaveFanClubFailedTask implements Runnable {
	private final FanClub club;
	private final Response response;

	LeaveFanClubFailedTask(FanClub club, Response response) {
		this.club = club;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		ViewHelper.showErrorAlert(club, response);
	}
}
