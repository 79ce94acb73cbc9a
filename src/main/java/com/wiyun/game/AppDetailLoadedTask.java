/*
 * Removes the progress overlay from the detail's content frame first, then has AppDetail redraw
 * its info from the loaded data.
 */
package com.wiyun.game;

/**
 * The app detail arrived: hides the progress overlay and fills the screen.
 */
final class AppDetailLoadedTask implements Runnable {
	private AppDetail detail;

	AppDetailLoadedTask(AppDetail detail) {
		this.detail = detail;
	}

	public final void run() {
		ViewHelper.hideProgress(detail.contentFrame);
		AppDetail.showAppInfo(detail);
	}
}
