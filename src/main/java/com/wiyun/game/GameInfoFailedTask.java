package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The app's info could not be fetched: the error is shown.
 */
final class GameInfoFailedTask implements Runnable {
	private final FanClub club;
	private final Response response;

	GameInfoFailedTask(FanClub club, Response response) {
		this.club = club;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(club.rootLayout);
		ViewHelper.showErrorAlert(club, response);
	}
}
