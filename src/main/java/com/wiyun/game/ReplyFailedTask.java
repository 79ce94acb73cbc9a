package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The reply could not be sent: the error is shown and the text stays for another try.
 */
final class ReplyFailedTask implements Runnable {
	private final ComposeReply screen;
	private final Response response;

	ReplyFailedTask(ComposeReply screen, Response response) {
		this.screen = screen;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(screen.rootLayout);
		ViewHelper.showErrorAlert(screen, response);
	}
}
