package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A nearby player.
 */
public final class NearbyPlayer {
	private String playerId;
	private String userId;
	private String username;
	private String avatar;
	private int score;
	private String country;
	private long createTime;
	private double lat;
	private double lon;
	private int status;
	private int rank;
	private boolean hasData;

	/**
	 * Parse a nearby player from JSON.
	 * 
	 * @param json
	 * @return
	 */
	public static NearbyPlayer fromJson(JSONObject json) {
		NearbyPlayer ret = new NearbyPlayer();
		String id = json.optString("id");
		String userId = json.optString("user_id");
		// Both "id" and "user_id" must be non-empty, or the player is dropped as null.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			ret = null;
		} else {
			ret.playerId = id;
			ret.userId = userId;
			ret.username = json.optString("username");
			ret.country = json.optString("country");
			ret.score = json.optInt("score");
			ret.createTime = json.optLong("create_time");
			ret.avatar = json.optString("avatar");
			// Absent coordinates become 0, which hasLocation reads as "no location".
			ret.lat = json.optDouble("lat", 0);
			ret.lon = json.optDouble("lon", 0);
			ret.rank = json.optInt("rank");
			ret.hasData = json.optBoolean("has_data");
			ret.status = json.optInt("status");
		}

		return ret;
	}

	/**
	 * Get the user's present status.
	 * 
	 * @return
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * @hide
	 * 
	 * @param rank
	 */
	public final void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * Tell if the player's location is known.
	 * 
	 * @return
	 */
	public final boolean hasLocation() {
		// Both coordinates must be nonzero. A player at exactly 0 latitude or 0 longitude counts
		// as having no location.
		return lat != 0 && lon != 0;
	}

	/**
	 * Get the score.
	 * 
	 * @return
	 */
	public final int getScore() {
		return score;
	}

	/**
	 * Get the username.
	 * 
	 * @return
	 */
	public final String getUsername() {
		return username;
	}

	/**
	 * Get the creation time.
	 * 
	 * @return
	 */
	public final long getCreateTime() {
		return createTime;
	}

	/**
	 * Get the avatar.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}

	/**
	 * Get the user ID.
	 * 
	 * @return
	 */
	public final String getUserId() {
		return userId;
	}

	/**
	 * Get the latitude of the player.
	 * 
	 * @return
	 */
	public final double getLat() {
		return lat;
	}

	/**
	 * Get the longitude of the player.
	 * 
	 * @return
	 */
	public final double getLon() {
		return lon;
	}

	/**
	 * Get the rank.
	 * 
	 * @return
	 */
	public final int getRank() {
		return rank;
	}
}
