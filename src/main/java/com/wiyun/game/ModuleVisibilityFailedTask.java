package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The app's module visibility could not be had: the grid keeps the game's own modules.
 */
public class ModuleVisibilityFailedTask implements Runnable {
	private final Dashboard dashboard;
	private final Response response;

	ModuleVisibilityFailedTask(Dashboard dashboard, Response response) {
		this.dashboard = dashboard;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(dashboard.rootLayout);
		ViewHelper.showErrorAlert(dashboard, response);
	}
}
