/*
 * Holds one topic parsed from a JSON object by fromJson and exposes it through getters. The fields
 * are private, and nothing but fromJson ever sets them.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A topic.
 */
public final class TopicPost {

	private String topicId;
	private String userId;
	private String content;
	private long createTime;
	private String username;
	private String avatar;
	private String title;

	/**
	 * Parse a topic from JSON.
	 * 
	 * @param json
	 * @return
	 */
	public static TopicPost fromJson(JSONObject json) {
		// Returns null when "id" is missing or empty. A missing "create_time" becomes 0, and the
		// other strings become "".
		TopicPost ret = new TopicPost();
		String id = json.optString("id");
		// An empty id rejects the whole object, so an instance returned by fromJson always has a
		// non-empty topicId.
		if (TextUtils.isEmpty(id)) {
			ret = null;
		} else {
			ret.topicId = id;
			ret.title = json.optString("title");
			ret.content = json.optString("content");
			// A create_time that isn't a number also becomes 0.
			ret.createTime = json.optLong("create_time");
			ret.username = json.optString("username");
			ret.userId = json.optString("user_id");
			ret.avatar = json.optString("avatar");
		}

		return ret;
	}

	/**
	 * Get the content.
	 * 
	 * @return
	 */
	public final String getContent() {
		return content;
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
	 * Get the username.
	 * 
	 * @return
	 */
	public final String getUsername() {
		return username;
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
	 * Get the avatar URL.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}

	/**
	 * Get the title.
	 * 
	 * @return
	 */
	public final String getTitle() {
		return title;
	}
}
