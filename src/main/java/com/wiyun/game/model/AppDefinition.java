/*
 * Describes an app, or a definition within an app, built by several static parsers, one per JSON
 * shape. Each parser checks its own key field and returns null when it is empty. parseBasic and
 * parseDetailed need "id", parseAppRef and parseAppInfo need "app_id", and parseDefinitionRef and
 * parseChallengeDefinition need both "definition_id" and "app_id". Fields a parser does not read
 * stay null or 0; for example, getAppId is null after parseBasic, and getMinPoint is 0 unless
 * parseDetailed ran.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * App definition
 * 
 */
public final class AppDefinition {
    private String id;
    private String name;
    private String icon;
    private int minPoint;
    private int maxPoint;
    private String description;
    private String appId;
    /**
     * Read by parseDetailed but exposed by no getter.
     */
    @SuppressWarnings("unused")
    private int challengeType;

    // {"id" : 1, "name" : "", "icon" : ""}
    public static AppDefinition parseBasic(JSONObject o) {
        AppDefinition def = new AppDefinition();

        // optString turns a numeric id such as 1 into "1", so numeric and string ids are both
        // accepted.
        String id = o.optString("id");
        if (!TextUtils.isEmpty(id)) {
            def.id = id;
            def.name = o.optString("name");
            def.icon = o.optString("icon");
        }
        else {
            def = null;
        }

        return def;
    }

    // {"app_id" : "", "name" : "", "icon" : ""}
    public static AppDefinition parseAppInfo(JSONObject o) {
        // Reads the app_id key, so the result's id stays null.
        return parseAppRef(o);
    }

    // {"id" : 1, "name" : "", "icon" : "", "description" : "", "min_point" : 1,
    // "max_point" : 1234567, "challenge_type" : 0}
    public static AppDefinition parseDetailed(JSONObject o) {
        AppDefinition def = new AppDefinition();

        final String id = o.optString("id");
        if (!TextUtils.isEmpty(id)) {
            def.id = id;
            def.name = o.optString("name");
            def.icon = o.optString("icon");
            def.description = o.optString("description");
            // min_point and max_point default to 0 when absent.
            def.minPoint = o.optInt("min_point");
            def.maxPoint = o.optInt("max_point");
            def.challengeType = o.optInt("challenge_type");
        }
        else {
            def = null;
        }

        return def;
    }

    /**
     * Fills appId instead of id; name and icon come from the plain name and icon keys.
     */
    public static AppDefinition parseAppRef(JSONObject o) {
        AppDefinition def = new AppDefinition();

        final String appId = o.optString("app_id");
        if (!TextUtils.isEmpty(appId)) {
            def.appId = appId;
            def.name = o.optString("name");
            def.icon = o.optString("icon");
        }
        else {
            def = null;
        }

        return def;
    }

    // {"definition_id" : 1, "app_id" : "", "definition_name" : "",
    // "definition_icon" : ""}
    public static AppDefinition parseDefinitionRef(JSONObject o) {
        AppDefinition def = new AppDefinition();

        final String defId = o.optString("definition_id");
        final String appId = o.optString("app_id");
        // Both ids must be present; for example, a definition_id with an empty app_id yields null.
        if (!TextUtils.isEmpty(defId) && !TextUtils.isEmpty(appId)) {
            def.id = defId;
            def.appId = appId;
            // In this shape, name and icon use the definition_ prefix.
            def.name = o.optString("definition_name");
            def.icon = o.optString("definition_icon");
        }
        else {
            def = null;
        }

        return def;
    }

    public static AppDefinition parseChallengeDefinition(JSONObject o) {
        // Reads the same JSON shape as parseDefinitionRef.
        return parseDefinitionRef(o);
    }

    public final String getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final String getIcon() {
        return this.icon;
    }

    public final int getMinPoint() {
        return this.minPoint;
    }

    public final int getMaxPoint() {
        return this.maxPoint;
    }

    public final String getAppId() {
        return this.appId;
    }
}
