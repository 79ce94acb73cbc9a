/*
 * Stores the server's list of enabled items on the dashboard, clears its progress overlay and
 * redraws the grid; the list is set first so the redraw reads it.
 */
package com.wiyun.game;

/**
 * The app's module visibility arrived: the grid shows the modules the server lists.
 */
public class ModuleVisibilityLoadedTask implements Runnable {
	private final Dashboard dashboard;
	private final int[] enabledItems;

	ModuleVisibilityLoadedTask(Dashboard dashboard, int[] enabledItems) {
		this.dashboard = dashboard;
		this.enabledItems = enabledItems;
	}

	public void run() {
		dashboard.enabledItems = enabledItems;
		ViewHelper.hideProgress(dashboard.rootLayout);
		Dashboard.notifyGridChanged(dashboard);
	}
}
