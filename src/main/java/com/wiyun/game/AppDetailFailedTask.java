/*
 * Shows the error of a failed app detail request over the detail's content frame, using the shared
 * error-dialog task.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The app detail could not be loaded: hides the progress overlay and shows the error.
 */
final class AppDetailFailedTask extends ErrorDialogTask {
	AppDetailFailedTask(AppDetail detail, Response response) {
		super(detail, detail.contentFrame, response);
	}
}
