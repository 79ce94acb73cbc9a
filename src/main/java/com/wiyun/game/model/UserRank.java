/*
 * One user's ranking entry read from JSON by parse, which returns null when "user_id" is empty.
 * Other keys are optional: when absent, username and avatar become empty strings and point, status
 * and completeTime become 0. No field changes after parsing.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * UserRank
 * 
 */
public final class UserRank {
    private String userId;
    private String username;
    private int status;
    private long completeTime;
    private int point;
    private String avatar;

    // {"user_id" : "xxxxxxxxxxx", "username" : "xxxx", "point" : 1234567,
    // "status" : 0, "avatar" : "", "complete_time" : 1234567}
    public static UserRank parse(JSONObject o) {
        UserRank r = new UserRank();

        String uid = o.optString("user_id");
        // For example, {"user_id": "", "point": 10} gives null despite the point.
        if (!TextUtils.isEmpty(uid)) {
            r.userId = uid;

            r.username = o.optString("username");
            r.point = o.optInt("point");
            r.avatar = o.optString("avatar");
            // status is kept as the raw integer from the reply.
            r.status = o.optInt("status");
            r.completeTime = o.optLong("complete_time");
        }
        else {
            r = null;
        }

        return r;
    }

    public final long getCompleteTime() {
        return this.completeTime;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getUsername() {
        return username;
    }

    public final int getPoint() {
        return this.point;
    }

    public final String getAvatar() {
        return avatar;
    }

    public final int getStatus() {
        return status;
    }
}
