/*
 * Holds global switches, each true by default, that decide which of the game's own dashboard
 * modules are shown.
 */
package com.wiyun.game;

/**
 * The modules of the game's own dashboard (the one shown without an app id); the game may turn
 * any of them off before it opens the home. The fan club is always there.
 */
public final class ModuleSettings {
	public static boolean leaderboardsEnabled = true;
	public static boolean achievementsEnabled = true;
	public static boolean challengesEnabled = true;
	public static boolean topicsEnabled = true;
	public static boolean whoIsPlayingEnabled = true;
}
