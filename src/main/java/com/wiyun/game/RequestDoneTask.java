/*
 * Holds the activity, its progress frame, a message resource id and the close flag until run.
 */
package com.wiyun.game;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * Run on the UI thread after a request succeeded: hides the screen's progress overlay, tells the
 * user with a short message and, if asked, closes the screen (inside HomeV3 too, which pops it).
 */
class RequestDoneTask implements Runnable {
	private final Activity activity;
	private final ViewGroup progressFrame;
	private final int messageId;
	private final boolean close;

	RequestDoneTask(Activity activity, ViewGroup progressFrame, int messageId, boolean close) {
		this.activity = activity;
		this.progressFrame = progressFrame;
		this.messageId = messageId;
		this.close = close;
	}

	public void run() {
		ViewHelper.hideProgress(progressFrame);
		// messageId is a string resource id, passed to Toast as it is.
		Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
		// When close is false the screen stays open after the toast.
		if (close) {
			activity.finish();
		}
	}
}
