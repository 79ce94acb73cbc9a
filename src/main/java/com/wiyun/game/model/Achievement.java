/*
 * Holds one achievement read from a JSON object by parse, which returns null when the "id" value
 * is missing or empty. The other keys are optional, and the opt getters turn missing ones into
 * empty strings, 0 or false. After parsing, only completed and completeTime can change, through
 * markCompleted and setCompleteTime.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Achievement
 * 
 */
public final class Achievement {
    private String id;
    private String name;
    private String description;
    private int point;
    private String icon;
    private boolean completed;
    private boolean secret;
    private long completeTime;

    public static Achievement parse(JSONObject o) {
        Achievement a = new Achievement();

        // optString gives "" for a missing key, so TextUtils.isEmpty rejects both an absent and an
        // empty id; a numeric id such as 12 is read as "12".
        final String id = o.optString("id");
        if (!TextUtils.isEmpty(id)) {
            a.id = id;
            a.name = o.optString("name");
            a.description = o.optString("description");
            a.point = o.optInt("point");
            a.icon = o.optString("icon");
            a.completed = o.optBoolean("completed");
            a.secret = o.optBoolean("secret");
            // complete_time is read as a long and stays 0 when absent.
            a.completeTime = o.optLong("complete_time");
        }
        else {
            a = null;
        }

        return a;
    }

    public final String getId() {
        return this.id;
    }

    public final void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
    	return this.description;
    }

    public final int getPoint() {
        return this.point;
    }

    public final String getIcon() {
        return this.icon;
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    /**
     * Only sets the flag; completeTime must be set separately through setCompleteTime.
     */
    public final void markCompleted() {
        this.completed = true;
    }

    public final boolean isSecret() {
    	return this.secret;
    }

    public final long getCompleteTime() {
    	return this.completeTime;
    }
}
