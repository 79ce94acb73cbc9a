/*
 * One notification read from JSON by parse, where the type decides which entries of the nested
 * "params" object are copied. id, type, body and time come from the top level. parse returns null
 * when id is empty, when params is missing or not an object, or when the type is not one of the
 * known strings. Fields not filled by a type's branch stay null, so only the getters that match
 * getType carry values.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Notification
 * 
 */
public final class Notification {
    private String id;
    private String type;
    private String userId;
    private String username;
    private String avatar;
    private String challengeId;
    private long time;
    private String appId;
    private String appName;
    private String appIcon;
    private String topicId;
    private String topicTitle;
    private String body;
    private String email;
    private String message;

    // {"id" : 1, "type" : "", "body" : "", "time" : 1234567, "params" : {"user_id" : "", "username" : "", "avatar" : ""}}
    public static Notification parse(JSONObject o) {
        Notification n = new Notification();

        final String id = o.optString("id");
        final String type = o.optString("type");
        // Only id is required at the top level; an empty type still gets past this check but then
        // falls into the final else and gives null.
        if (!TextUtils.isEmpty(id)) {
            n.id = id;
            n.type = type;

            n.body = o.optString("body");
            n.time = o.optLong("time");

            // optJSONObject returns null both for a missing key and for a value that is not an
            // object.
            JSONObject p = o.optJSONObject("params");

            if (p == null) {
                n = null;
            }
            else {
                // app_share carries the sender, the shared app's id, name and icon, and a message.
                if ("app_share".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                    
                    n.appId = p.optString("app_id");
                    n.appName = p.optString("app_name");
                    n.appIcon = p.optString("app_icon");
                    n.message = p.optString("message");
                }
                else if ("friends_accept".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                }
                else if ("friends_invite".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                    
                    n.message = p.optString("message");
                }
                else if ("join_accept".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                    
                    n.email = p.optString("email");
                }
                else if ("messages_received".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                }
                else if ("comment_new_reply".equals(type)) {
                    n.appId = p.optString("app_id");
                    n.topicId = p.optString("topic_id");
                    n.topicTitle = p.optString("topic_title");
                }
                else if ("challenge_completed".equals(type) 
                        || "challenge_to_user".equals(type)) {
                    n.userId = p.optString("user_id");
                    n.username = p.optString("username");
                    n.avatar = p.optString("avatar");
                    n.challengeId = p.optString("challenge_id");
                    n.appId = p.optString("app_id");
                }
                else {
                    n = null;
                }
            }
        }
        else {
            n = null;
        }

        return n;
    }

    public final String getId() {
        return this.id;
    }

    public final String getType() {
        return this.type;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getAvatar() {
        return this.avatar;
    }

    public final String getAppId() {
        return this.appId;
    }

    public final String getAppName() {
        return this.appName;
    }

    public final String getAppIcon() {
        return this.appIcon;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getTopicId() {
        return topicId;
    }

    public final String getTopicTitle() {
        return topicTitle;
    }

    public final long getTime() {
        return this.time;
    }

    public final String getMessage() {
        return message;
    }

    public final String getChallengeId() {
        return challengeId;
    }

    public final String getBody() {
        return body;
    }
}
