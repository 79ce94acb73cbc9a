/*
 * Error task that uses ChangeMyPortrait's root layout as the progress frame.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Uploading the portrait (type 19) failed.
 */
final class PortraitUploadFailedTask extends ErrorDialogTask {
	PortraitUploadFailedTask(ChangeMyPortrait activity, Response response) {
		super(activity, activity.rootLayout, response);
	}
}
