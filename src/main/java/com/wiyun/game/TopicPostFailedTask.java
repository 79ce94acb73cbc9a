package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The topic could not be posted: the error is shown and the text stays for another try.
 */
final class TopicPostFailedTask implements Runnable {
	private final ComposeTopic screen;
	private final Response response;

	TopicPostFailedTask(ComposeTopic screen, Response response) {
		this.screen = screen;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(screen.rootLayout);
		ViewHelper.showErrorAlert(screen, response);
	}
}
