/*
 * Base Runnable for failed requests. It holds the screen, the overlay's container and the
 * response. run hides the overlay before the alert appears, so the alert is not left under it.
 * Subclasses only choose the container.
 */
package com.wiyun.game;

import android.app.Activity;
import android.view.ViewGroup;

import com.wiyun.game.event.Response;

/**
 * Run on the UI thread after a failed request: hides the screen's progress overlay, then shows
 * the error alert. The subclasses name the overlay's container of their screen, which a page
 * shown inside HomeV3 no longer has in its own window.
 */
class ErrorDialogTask implements Runnable {
	final Activity activity;
	final ViewGroup progressFrame;
	final Response response;

	/**
	 * For a screen that always runs as an Activity of its own (Welcome): the overlay is in its
	 * window's content view.
	 */
	ErrorDialogTask(Activity activity, Response response) {
		this(activity, null, response);
	}

	ErrorDialogTask(Activity activity, ViewGroup progressFrame, Response response) {
		this.activity = activity;
		this.progressFrame = progressFrame;
		this.response = response;
	}

	public void run() {
		// With no container given, the window's content view is used, which is where a standalone
		// screen such as Welcome keeps its overlay.
		ViewHelper.hideProgress(progressFrame != null ? progressFrame
				: (ViewGroup) activity.findViewById(android.R.id.content));
		ViewHelper.showErrorAlert(activity, response);
	}
}
