package com.wiyun.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The detail information about an application.
 * 
 */
public final class AppDetail {
	private String appId;
	private String appIcon;
	private String appName;
	private String seller;
	private String packageId;
	private float price;
	private String priceUnit;
	private String shortDescription;
	private String description;
	private String updateNotes;
	private List screenshots;
	private List downloads;
	private String[] platforms;

	/**
	 * Parse a detail from JSON
	 * 
	 * @param json
	 * @return
	 */
	public static final AppDetail fromJson(JSONObject json) {
		// Returns null when "app_id" is missing or empty.
		AppDetail ret = new AppDetail();
		String appId = json.optString("app_id");
		if (TextUtils.isEmpty(appId)) {
			ret = null;
		} else {
			ret.appId = appId;
			ret.appIcon = json.optString("app_icon");
			ret.appName = json.optString("app_name");
			ret.seller = json.optString("seller");
			// The seller falls back to "username" when "seller" is missing or empty.
			if (TextUtils.isEmpty(ret.seller)) {
				ret.seller = json.optString("username");
			}
			ret.packageId = json.optString("package_id");
			// A "price" that is absent or not numeric counts as 0, i.e. free.
			ret.price = (float) json.optDouble("price", 0);
			ret.priceUnit = json.optString("price_unit");
			ret.shortDescription = json.optString("short_decription");
			ret.description = json.optString("decription");
			ret.updateNotes = json.optString("update_notes");

			final String platform = json
					.optString("platform", "android");

			// Split on commas and the spaces around them: "android, ios" gives {"android", "ios"}.
			if (platform.indexOf(',') == -1)
				ret.platforms = new String[] { platform };
			else
				ret.platforms = platform.split("\\s*,\\s*");

			List li = new ArrayList();
			// A JSONException ends the loop, keeping entries already added. Entries that parse to
			// null are skipped.
			try {
				JSONArray ss = json.optJSONArray("screenshots");
				if (null != ss) {
					int len = ss.length();
					ImageSet info;
					for (int i = 0; i < len; i++) {
						info = ImageSet.parse(ss.getJSONObject(i));
						if (null != info) {
							li.add(info);
						}
					}
				}
			} catch (JSONException e) {
				// ignore
			}
			// After fromJson, screenshots and downloads are never null, though they may be empty.
			ret.screenshots = li;

			li = new ArrayList();
			try {
				JSONArray downloadArray = json.optJSONArray("downloads");
				if (null != downloadArray) {
					int len = downloadArray.length();
					DownloadLink dl;
					for (int i = 0; i < len; i++) {
						dl = DownloadLink.fromJson(downloadArray.getJSONObject(i));
						if (null != dl) {
							li.add(dl);
						}
					}
				}
			} catch (JSONException e) {
				// ignore
			}
			ret.downloads = li;
		}
		return ret;
	}

	/**
	 * Tell if this application supports the Android platform.
	 * 
	 * @return
	 */
	public final boolean supportsAndroid() {
		// Only an exact, case-insensitive "android" entry counts, so "Android" matches and "
		// android" does not.
		boolean supports = false;
		for (String p : platforms) {
			if ("android".equalsIgnoreCase(p)) {
				supports = true;
				break;
			}
		}

		return supports;
	}

	/**
	 * Get the app id.
	 * 
	 * @return
	 */
	public final String getAppId() {
		return appId;
	}

	/**
	 * Get the app icon.
	 * 
	 * @return
	 */
	public final String getAppIcon() {
		return appIcon;
	}

	/**
	 * Get the app name.
	 * 
	 * @return
	 */
	public final String getAppName() {
		return appName;
	}

	/**
	 * Get the seller name.
	 * 
	 * @return
	 */
	public final String getSeller() {
		return seller;
	}

	/**
	 * Get the package name, i.e. on android platform the package name is com.xxx.xxx
	 * 
	 * @return
	 */
	public final String getPackageId() {
		return packageId;
	}

	/**
	 * Get the price.
	 * 
	 * @return
	 */
	public final float getPrice() {
		return price;
	}

	/**
	 * Get the price unit.
	 * 
	 * @return
	 */
	public final String getPriceUnit() {
		return priceUnit;
	}

	/**
	 * Get the short description.
	 * 
	 * @return
	 */
	public final String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Get the detailed description.
	 * 
	 * @return
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * Get the notes on what the latest version changed.
	 * 
	 * @return
	 */
	public final String getUpdateNotes() {
		return updateNotes;
	}

	/**
	 * Get the screenshots image set.
	 * 
	 * @return
	 */
	public final List getScreenshots() {
		return screenshots;
	}

	/**
	 * Get the download linkage.
	 * 
	 * @return
	 */
	public final List getDownloads() {
		return downloads;
	}
}
