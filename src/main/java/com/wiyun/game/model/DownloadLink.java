package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The download link detail for an application.
 */
public final class DownloadLink {
	private String url;
	private String icon;
	private String name;
	private String marketName;
	private String note;
	private String platform;

	/**
	 * Parse the download link from a {@link JSONObject}.
	 * 
	 * @param json
	 * @return
	 */
	public static final DownloadLink fromJson(JSONObject json) {
		DownloadLink ret = new DownloadLink();
		String url = json.optString("url");
		// A link without a non-empty "url" is dropped as null, so callers can skip it.
		if (TextUtils.isEmpty(url)) {
			ret = null;
		} else {
			ret.url = url;
			ret.icon = json.optString("icon");
			ret.name = json.optString("name");
			ret.marketName = json.optString("market_name");
			ret.note = json.optString("note");
			// "android" is used only when the key is absent. Unlike Game, this value is kept as
			// one string and never split on commas.
			ret.platform = json.optString("platform", "android");
		}

		return ret;
	}

	/**
	 * Get the download URL.
	 * 
	 * @return
	 */
	public final String getUrl() {
		return url;
	}

	/**
	 * Get the icon URL.
	 * 
	 * @return
	 */
	public final String getIcon() {
		return icon;
	}

	/**
	 * Get the download link name.
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the market name.
	 * 
	 * @return
	 */
	public final String getMarketName() {
		return marketName;
	}

	/**
	 * Get the note.
	 * 
	 * @return
	 */
	public final String getNote() {
		return note;
	}

	/**
	 * Get the platform ID the download link is made for.
	 * 
	 * @return
	 */
	public final String getPlatform() {
		return platform;
	}

}
