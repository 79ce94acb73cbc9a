/*
 * Error task that uses ChangeMyPortrait's root layout as the progress frame.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Removing the portrait (type 20) failed.
 */
final class PortraitRemoveFailedTask extends ErrorDialogTask {
	PortraitRemoveFailedTask(ChangeMyPortrait activity, Response response) {
		super(activity, activity.rootLayout, response);
	}
}
