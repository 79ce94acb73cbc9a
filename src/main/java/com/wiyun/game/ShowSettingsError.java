/*
 * Passes the settings screen's progress frame to ErrorDialogTask, which hides it and shows the
 * error.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Saving the sharing settings (type 16) failed.
 */
final class ShowSettingsError extends ErrorDialogTask {
	ShowSettingsError(PrivacyAndOtherSettings activity, Response response) {
		super(activity, activity.progressFrame, response);
	}
}
