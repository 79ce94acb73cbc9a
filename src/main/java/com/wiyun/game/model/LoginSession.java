/*
 * Turns a login response JSON object into a read-only session record: fromJson checks the session
 * key first and, when it is present, copies the user, last-app and binding fields, which the
 * getters then return unchanged.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A login session.
 */
public final class LoginSession {
	private String sessionKey;
	private String userId;
	private String username;
	private int point;
	private String avatar;
	private String lastAppId;
	private String lastAppName;
	private String resId;
	private String[] platforms;
	private String bindEmail;
	private String bindMobile;

	public static LoginSession fromJson(JSONObject json) {
		LoginSession ret = new LoginSession();
		String sessionKey = json.optString("session_key");
		// An absent or empty session_key makes the whole parse fail with null, so callers must
		// check the result before using it.
		if (TextUtils.isEmpty(sessionKey)) {
			ret = null;
		} else {
			// Missing text keys come out as empty strings, and a missing point comes out as 0.
			ret.userId = json.optString("user_id");
			ret.username = json.optString("username");
			ret.point = json.optInt("point");
			ret.avatar = json.optString("avatar");
			ret.lastAppId = json.optString("last_app_id");
			ret.lastAppName = json.optString("last_app_name");
			ret.resId = json.optString("res_id");
			ret.sessionKey = sessionKey;
			ret.bindEmail = json.optString("bind_email");
			ret.bindMobile = json.optString("bind_mobile");

			// With no last_app_platform the platform list is {"android"}; commas split without
			// trimming, so "android, ios" gives {"android", " ios"}.
			final String platform = json.optString("last_app_platform",
					"android");

			if (platform.indexOf(',') == -1)
				ret.platforms = new String[] { platform };
			else
				ret.platforms = platform.split(",");
		}

		return ret;
	}

	public final String getSessionKey() {
		return sessionKey;
	}

	public final String getUserId() {
		return userId;
	}

	public final String getUsername() {
		return username;
	}

	public final int getPoint() {
		return point;
	}

	public final String getAvatar() {
		return avatar;
	}

	public final String getLastAppName() {
		return lastAppName;
	}

	public final String getLastAppId() {
		return lastAppId;
	}

	public final String getResId() {
		return resId;
	}

	/**
	 * Get the binding mobile.
	 * 
	 * @return
	 */
	public final String getBindMobile() {
		return bindMobile;
	}

	/**
	 * Get the binding email.
	 * 
	 * @return
	 */
	public final String getBindEmail() {
		return bindEmail;
	}
}
