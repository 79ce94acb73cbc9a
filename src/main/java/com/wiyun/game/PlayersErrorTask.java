package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * WhoIsPlaying's players could not be loaded: the progress overlay goes and the error shows.
 */
final class PlayersErrorTask implements Runnable {
	private final WhoIsPlaying activity;
	private final Response response;

	PlayersErrorTask(WhoIsPlaying activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.rootFrame);
		ViewHelper.showErrorAlert(activity, response);
	}
}
