package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A challenge record.
 */
public final class ChallengeRecord {

	private AppDefinition summary;
	private ChallengeDetail detail;
	private int userCount;
	private String username;
	private int result;
	private String avatar;
	
	/**
	 * Parse from a JSON.
	 * 
	 * @param json
	 */
	public static ChallengeRecord fromJson(JSONObject json) {
		// A null summary from parseAppInfo rejects the whole record, before any challenge fields
		// are read.
		AppDefinition summary = AppDefinition.parseAppInfo(json);
		if (null == summary) return null;
		
		// The detail is built here from the same JSON object, not through
		// ChallengeDetail.fromJson. Its username, user ID, avatar, blob and type therefore stay
		// null or 0. The record's own username and avatar come from the top-level keys below.
		ChallengeDetail detail = new ChallengeDetail();
		String id = json.optString("id");
		if (TextUtils.isEmpty(id)) {
			detail = null;
		} else {
			detail.setRecordId(id);
			detail.setMessage(json.optString("message"));
			detail.setBidPoint(json.optInt("bid_point"));
			detail.setScore(json.optInt("score"));
			detail.setHasBlob(json.optBoolean("has_blob"));
		}

		// A missing or empty "id" makes the whole record null, even though the summary parsed.
		if (detail == null) return null;
		
		ChallengeRecord ret = new ChallengeRecord();
		ret.summary = summary;
		ret.detail = detail;
		ret.userCount = json.optInt("user_count");
		ret.username = json.optString("username");
		ret.result = json.optInt("result");
		ret.avatar = json.optString("avatar");
		return ret;
	}

	/**
	 * Get the user count.
	 * 
	 * @return
	 */
	public final int getUserCount() {
		return userCount;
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
	 * Get the application definition summary.
	 * 
	 * @return
	 */
	public final AppDefinition getSummary() {
		return summary;
	}

	/**
	 * Get the challenge detail.
	 * 
	 * @return
	 */
	public final ChallengeDetail getDetail() {
		return detail;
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
	 * Get the avatar URL.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}
}
