/*
 * One discussion topic read from JSON by parse, which returns null when "id" is empty. The id
 * value is stored twice, in id and topicId, and only id has a getter. starred is the only field
 * that can change after parsing, through setStarred.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Topic
 * 
 */
public final class Topic {
    private String topicId;
    private String category;
    private String title;
    private String content;
    private long createTime;
    private long lastTime;
    private boolean starred;
    private String id;
    private String username;
    private String lastUsername;

    // {"id" : 1, "category" : "", "title" : "", "content" : "", "create_time" :
    // 1234567, "last_time" : 1234567, "starred" : false, "id" : "", "username"
    // : "", "last_username" : ""}
    public static Topic parse(JSONObject o) {
        Topic t = new Topic();

        final String id = o.optString("id");
        if (!TextUtils.isEmpty(id)) {
            t.id = id;

            t.category = o.optString("category");
            t.title = o.optString("title");
            t.content = o.optString("content");
            // Both times are longs and default to 0 when absent.
            t.createTime = o.optLong("create_time");
            t.lastTime = o.optLong("last_time");
            // starred defaults to false when absent.
            t.starred = o.optBoolean("starred");
            // Reads the same key as id, so topicId always equals id.
            t.topicId = o.optString("id");
            t.username = o.optString("username");
            t.lastUsername = o.optString("last_username");
        }
        else {
            t = null;
        }

        return t;
    }

    public final String getId() {
        return id;
    }

    public final void setStarred(boolean starred) {
        this.starred = starred;
    }

    public final long getCreateTime() {
        return createTime;
    }

    public final String getUsername() {
        return username;
    }

    public final String getTitle() {
        return title;
    }

    public final long getLastTime() {
        return lastTime;
    }

    public final String getCategory() {
        return category;
    }

    public final boolean isStarred() {
        return starred;
    }

    public final String getLastUsername() {
        return lastUsername;
    }
}
