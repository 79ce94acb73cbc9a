package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A conversation i.e. a group of messages between you and a user.
 */
public final class Conversation {
	private String userId;
	private String avatar;
	private String username;
	private int unreadMessageCount;
	private long lastSentTime;
	private String lastMessage;

	/**
	 * Parse a conversation from JSON.
	 * 
	 * @param json
	 * @return
	 */
	public static Conversation fromJson(JSONObject json) {
		Conversation ret = new Conversation();
		String userId = json.optString("user_id");
		// Only "user_id" is required. The other fields fall back to "", 0 or a send time of 0.
		if (TextUtils.isEmpty(userId)) {
			ret = null;
		} else {
			ret.userId = userId;
			ret.avatar = json.optString("avatar");
			ret.username = json.optString("username");
			ret.unreadMessageCount = json.optInt("unread_message_count");
			ret.lastSentTime = json.optLong("last_sent_time");
			ret.lastMessage = json.optString("last_message");
		}

		return ret;
	}

	/**
	 * Get the last message sent time.
	 * 
	 * @return
	 */
	public final long getLastSentTime() {
		return lastSentTime;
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
	 * Get the avatar URL.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}

	/**
	 * Get the unread message count.
	 * 
	 * @return
	 */
	public final int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	/**
	 * Reset the unread message count to zero.
	 */
	public final void clearUnreadCount() {
		// This changes only this object's counter. Nothing else in this class is told about it.
		unreadMessageCount = 0;
	}

	/**
	 * Get the last message.
	 * 
	 * @return
	 */
	public final String getLastMessage() {
		return lastMessage;
	}
}
