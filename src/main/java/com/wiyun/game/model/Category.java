package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Description of the category of a game.
 */
public final class Category {
	private String name;
	private String id;
	private String description;

	/**
	 * Parse a category from a JSONObject.
	 * 
	 * @param json
	 * @return
	 */
	public static Category fromJson(JSONObject json) {
		Category ret = new Category();
		ret.name = json.optString("name");
		ret.id = json.optString("id");
		ret.description = json.optString("description");

		// All fields are read first, but a missing or empty "id" still discards the category.
		return TextUtils.isEmpty(ret.id) ? null : ret;
	}

	/**
	 * Get the category name.
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the category ID.
	 * 
	 * @return
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Get the category description.
	 * 
	 * @return
	 */
	public final String getDescription() {
		return description;
	}
}
