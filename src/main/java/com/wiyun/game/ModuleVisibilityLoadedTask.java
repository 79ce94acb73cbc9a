package com.wiyun.game;

/**
 * The app's module visibility arrived: the grid shows the modules the server lists.
 */
public class ModuleVisibilityLoadedTask implements Runnable {
	private final Dashboard dashboard;

	ModuleVisibilityLoadedTask(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	public void run() {
		ViewHelper.hideProgress(dashboard.rootLayout);
		Dashboard.notifyGridChanged(dashboard);
	}
}
