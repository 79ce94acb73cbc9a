package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A chat message.
 */
public final class Message {
	private String messageId;
	private String userId;
	private String body;
	private long sentTime;

	/**
	 * Parse a message from a {@link JSONObject}.
	 * 
	 * @param json
	 * @return
	 */
	public static Message fromJson(JSONObject json) {
		Message ret = new Message();
		String id = json.optString("id");
		String userId = json.optString("user_id");
		// Both "id" and "user_id" must be non-empty, or no message is built. A missing body
		// becomes "", and a missing sent time becomes 0.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			ret = null;
		} else {
			ret.messageId = id;
			ret.userId = userId;
			ret.body = json.optString("body");
			ret.sentTime = json.optLong("sent_time");
		}

		return ret;
	}

	/**
	 * Get the message body.
	 * 
	 * @return
	 */
	public final String getBody() {
		return body;
	}

	/**
	 * Get sent time.
	 * 
	 * @return
	 */
	public final long getSentTime() {
		return sentTime;
	}

	/**
	 * Get who sent the message.
	 * 
	 * @return
	 */
	public final String getUserId() {
		return userId;
	}
}
