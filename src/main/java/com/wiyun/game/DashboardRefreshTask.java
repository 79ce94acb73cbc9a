/*
 * A UI-thread Runnable that asks Dashboard to redraw its grid, so DashboardAdapter re-evaluates
 * which cells are enabled.
 */
package com.wiyun.game;

/**
 * The login state changed: the dashboard's cells are enabled or disabled again.
 */
public class DashboardRefreshTask implements Runnable {
	private final Dashboard dashboard;

	DashboardRefreshTask(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	public void run() {
		Dashboard.notifyGridChanged(dashboard);
	}
}
