/*
 * A RequestDoneTask on the settings screen's progress frame with the settingsSaved message.
 */
package com.wiyun.game;

/**
 * The sharing settings are saved (type 16); the screen stays.
 */
final class ShowSettingsSaved extends RequestDoneTask {
	ShowSettingsSaved(PrivacyAndOtherSettings activity) {
		super(activity, activity.progressFrame, StringIds.settingsSaved, false);
	}
}
