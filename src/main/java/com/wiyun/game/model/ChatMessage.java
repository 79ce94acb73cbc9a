/*
 * One chat message read from JSON by parse, which returns null unless both "id" and "user_id" are
 * non-empty; the other keys are optional.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Chat message
 * 
 */
public final class ChatMessage {
    private String id;
    private String userId;
    private String username;
    private String message;
    private String avatar;
    private long sent;
    private int point;

    // {"id" : "xxxx", "user_id" : "", "username" : "xx", "avatar" : "",
    // "point" : 1234567, "message" : "", "sent" : 1234567}
    public static ChatMessage parse(JSONObject o) {
        ChatMessage msg = new ChatMessage();

        final String id = o.optString("id");
        final String userId = o.optString("user_id");
        // For example, a message with id "7" but no user_id gives null.
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userId)) {
            msg.id = id;
            msg.userId = userId;

            msg.username = o.optString("username");
            msg.avatar = o.optString("avatar");
            // point and sent default to 0 when absent, and sent is read as a long.
            msg.point = o.optInt("point");
            msg.message = o.optString("message");
            msg.sent = o.optLong("sent");
        }
        else {
            msg = null;
        }

        return msg;
    }

    public final String getId() {
        return this.id;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getMessage() {
        return message;
    }

    public final String getAvatar() {
        return this.avatar;
    }

    public final long getSent() {
        return sent;
    }
}
