/*
 * Holds one volatile reference to the last loaded leaderboard list, replaced as a whole, which
 * find searches by id.
 */
package com.wiyun.game;

import com.wiyun.game.model.Category;

import java.util.List;

/**
 * The game's own leaderboards (type 10 without an app id) as last loaded, for the leaderboard list
 * to show at once and for the home's deep link to a leaderboard.
 */
final class LeaderboardCache {
	/**
	 * List of Category, or null until a list has been loaded. Replaced as a whole, never changed.
	 */
	static volatile List cachedLeaderboards;

	/**
	 * The cached leaderboard with the id, or null when it is not cached.
	 */
	static Category find(String id) {
		// Reading the volatile field once means the loop walks one list even if another is
		// published meanwhile; a null id or no list gives null.
		List leaderboards = cachedLeaderboards;
		if (leaderboards != null && id != null) {
			for (Object o : leaderboards) {
				Category leaderboard = (Category) o;
				if (id.equals(leaderboard.getId())) {
					return leaderboard;
				}
			}
		}
		return null;
	}
}
