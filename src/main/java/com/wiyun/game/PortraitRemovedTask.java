/*
 * Success task that clears the overlay, shows the removal message and closes ChangeMyPortrait.
 */
package com.wiyun.game;

/**
 * The portrait is removed (type 20): the screen closes.
 */
final class PortraitRemovedTask extends RequestDoneTask {
	PortraitRemovedTask(ChangeMyPortrait activity) {
		super(activity, activity.rootLayout, StringIds.portraitRemoved, true);
	}
}
