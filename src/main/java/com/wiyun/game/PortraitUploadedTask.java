/*
 * Success task that clears the overlay, shows the upload message and finishes ChangeMyPortrait.
 */
package com.wiyun.game;

/**
 * The new portrait is uploaded (type 19): the screen closes.
 */
final class PortraitUploadedTask extends RequestDoneTask {
	PortraitUploadedTask(ChangeMyPortrait activity) {
		super(activity, activity.rootLayout, StringIds.portraitUploaded, true);
	}
}
