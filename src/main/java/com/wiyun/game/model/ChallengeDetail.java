package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The detail of a challenge.
 */
public final class ChallengeDetail {
	private String recordId;
	private String message;
	private String username;
	private String userId;
	private String avatar;
	private boolean hasBlob;
	private String blob;
	private int bidPoint;
	private int score;
	private int type;

	/**
	 * Parse a challenge detail from a {@link JSONObject}.
	 * 
	 * @param json
	 * @return
	 */
	public static ChallengeDetail fromJson(JSONObject json) {
		// Returns null when "id" is missing or empty. Otherwise every other field falls back to
		// "", 0 or false when its key is absent.
		ChallengeDetail ret = new ChallengeDetail();
		String id = json.optString("id");
		if (TextUtils.isEmpty(id)) {
			ret = null;
		} else {
			ret.recordId = id;
			ret.username = json.optString("username");
			ret.userId = json.optString("user_id");
			ret.message = json.optString("message");
			ret.bidPoint = json.optInt("bid_point");
			ret.score = json.optInt("score");
			ret.hasBlob = json.optBoolean("has_blob");
			// The blob is read whether or not "has_blob" is true, so it is "" when the key is
			// absent.
			ret.blob = json.optString("blob");
			ret.type = json.optInt("type");
			ret.avatar = json.optString("avatar");
		}

		return ret;
	}

	/**
	 * Parse the challenge detail from a {@link JSONObject}
	 * 
	 * @param json
	 * @return
	 */
	public static ChallengeDetail parse(JSONObject json) {
		// Same as fromJson, including the null result for a missing "id".
		return fromJson(json);
	}

	/**
	 * Get the record ID
	 * 
	 * @return
	 */
	public final String getRecordId() {
		return recordId;
	}

	/**
	 * @hide
	 * 
	 * @param bidPoint
	 */
	public final void setBidPoint(int bidPoint) {
		this.bidPoint = bidPoint;
	}

	/**
	 * @hide
	 * 
	 * @param recordId
	 */
	public final void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	/**
	 * @hide
	 * 
	 * @param hasBlob
	 */
	public final void setHasBlob(boolean hasBlob) {
		this.hasBlob = hasBlob;
	}

	/**
	 * Get the challenge message.
	 * 
	 * @return
	 */
	public final String getMessage() {
		return message;
	}

	/**
	 * @hide
	 * 
	 * @param message
	 */
	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @hide
	 * 
	 * @param score
	 */
	public final void setScore(int score) {
		this.score = score;
	}

	/**
	 * Get the bid point.
	 * 
	 * @return
	 */
	public final int getBidPoint() {
		return bidPoint;
	}

	/**
	 * @hide
	 * 
	 * @param username
	 */
	public final void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @hide
	 * 
	 * @param type
	 */
	public final void setType(int type) {
		this.type = type;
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
	 * @hide
	 * 
	 * @param avatar
	 */
	public final void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * Get the avatar URL.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}

	/**
	 * @hide
	 * 
	 * @param userId
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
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
	 * Get the user ID
	 * 
	 * @return
	 */
	public final String getUserId() {
		return userId;
	}

	/**
	 * If there is a blob.
	 * 
	 * @return false if there is no blob
	 */
	public final boolean hasBlob() {
		return hasBlob;
	}

	/**
	 * Get the type.
	 * 
	 * @return
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Get the blob.
	 * 
	 * @return
	 */
	public final String getBlob() {
		return blob;
	}
}
