package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Joining the fan club failed: the error is shown.
 */
final class JoinFanClubFailedTask implements Runnable {
	private final FanClub club;
	private final Response response;

	JoinFanClubFailedTask(FanClub club, Response response) {
		this.club = club;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		ViewHelper.showErrorAlert(club, response);
	}
}
