package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The app detail could not be loaded: hides the progress overlay and shows the error.
 */
final class AppDetailFailedTask implements Runnable {
	private AppDetail detail;
	private Response response;

	AppDetailFailedTask(AppDetail detail, Response response) {
		this.detail = detail;
		this.response = response;
	}

	public final void run() {
		ViewHelper.hideProgress(detail.contentFrame);
		ViewHelper.showErrorAlert(detail, response);
	}
}
