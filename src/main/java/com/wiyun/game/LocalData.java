package com.wiyun.game;

/**
 * What the SDK shows while logged out, kept for the life of the process once loaded.
 */
final class LocalData {
	/**
	 * The game's achievements (list of model Achievement) as read from the app's data file by
	 * LocalAchievementLoader, or null until then.
	 */
	static volatile java.util.List achievements;
}
