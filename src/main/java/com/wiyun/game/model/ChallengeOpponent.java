package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The opponent in a challenge.
 */
public final class ChallengeOpponent {

	private String challengeId;
	private String userId;
	private String avatar;
	private String username;
	/**
	 * The -2 only survives on objects not built by fromJson. fromJson sets result to 0 when
	 * "result" is absent.
	 */
	private int result = -2;
	private int score;
	private int status;

	/**
	 * Parse a challenge opponent from JSON.
	 * 
	 * @param json
	 * @return
	 */
	public static ChallengeOpponent fromJson(JSONObject json) {
		ChallengeOpponent ret = new ChallengeOpponent();
		String id = json.optString("id");
		String userId = json.optString("user_id");
		// Both "id" and "user_id" must be non-empty, or the opponent is null.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			ret = null;
		} else {
			ret.challengeId = id;
			ret.userId = userId;
			ret.username = json.optString("username");
			ret.avatar = json.optString("avatar");
			ret.result = json.optInt("result");
			ret.score = json.optInt("score");
			ret.status = json.optInt("status");
		}

		return ret;
	}

	/**
	 * Get the user's status.
	 * 
	 * @return
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * @hide
	 * 
	 * @param challengeId
	 */
	public final void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}

	/**
	 * @hide
	 * 
	 * @param result
	 */
	public final void setResult(int result) {
		this.result = result;
	}

	/**
	 * Get the challenge ID.
	 * 
	 * @return
	 */
	public final String getChallengeId() {
		return challengeId;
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
	 * Get the result.
	 * 
	 * @return
	 */
	public final int getResult() {
		return result;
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
	 * Get the username.
	 * 
	 * @return
	 */
	public final String getUsername() {
		return username;
	}

	/**
	 * Get the score.
	 * 
	 * @return
	 */
	public final int getScore() {
		return score;
	}
}
