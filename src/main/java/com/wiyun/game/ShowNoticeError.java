/*
 * Hides NoticeList's progress frame and shows the response's error.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Loading or marking the notices failed: the progress goes and the error shows.
 */
public class ShowNoticeError implements Runnable {
	private final NoticeList activity;
	private final Response response;

	ShowNoticeError(NoticeList activity, Response response) {
		this.activity = activity;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(activity.progressFrame);
		// No alert is shown on an activity that is already finishing.
		if (!activity.isFinishing()) {
			ViewHelper.showErrorAlert(activity, response);
		}
	}
}
