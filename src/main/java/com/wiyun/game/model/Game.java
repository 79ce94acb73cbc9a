package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A basic game information.
 */
public final class Game {
	private String gameId;
	private String name;
	private String icon;
	private boolean favorite;
	private boolean myFavorite;
	private int point;
	private int myPoint;
	private String[] platforms;
	private int favoriteCount;

	/**
	 * Parse a {@link Game} from a {@link JSONObject}.
	 * 
	 * @param json
	 * @return
	 */
	public static Game fromJson(JSONObject json) {
		// Returns null when "id" is missing or empty.
		Game ret = new Game();
		String gameId = json.optString("id");
		if (TextUtils.isEmpty(gameId)) {
			ret = null;
		} else {
			ret.gameId = gameId;
			ret.name = json.optString("name");
			ret.icon = json.optString("icon");
			ret.favorite = json.optBoolean("favorite");
			ret.myFavorite = json.optBoolean("my_favorite");
			ret.point = json.optInt("point");
			// A missing "my_point" becomes -1 rather than 0, so "no point yet" stays distinct from
			// a zero point.
			ret.myPoint = json.optInt("my_point", -1);
			ret.favoriteCount = json.optInt("favorite_count");
						
			// This is a comma-separated list with no trimming. "android,ios" gives {"android",
			// "ios"}, and an absent key gives {"android"}.
			final String platform = json.optString("platform", "android");

			if (platform.indexOf(',') == -1)
				ret.platforms = new String[] { platform };
			else
				ret.platforms = platform.split(",");
		}

		return ret;
	}

	/**
	 * Get the game ID.
	 * 
	 * @return
	 */
	public final String getGameId() {
		return gameId;
	}

	/**
	 * Tell the favorite status.
	 * 
	 * @return
	 */
	public final boolean isFavorite() {
		return favorite;
	}

	/**
	 * @hide
	 * 
	 * @param favorite
	 */
	public final void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Get the game name.
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the game icon.
	 * 
	 * @return
	 */
	public final String getIcon() {
		return icon;
	}

	/**
	 * Get the point.
	 * 
	 * @return
	 */
	public final int getPoint() {
		return point;
	}

	/**
	 * Get the number of users who add this game to his/her favorite.
	 * 
	 * @return
	 */
	public final int getFavoriteCount() {
		return favoriteCount;
	}

	/**
	 * Get my point.
	 * 
	 * @return
	 */
	public final int getMyPoint() {
		return myPoint;
	}

	/**
	 * Tell if I have added this game to my favorite.
	 * 
	 * @return
	 */
	public final boolean isMyFavorite() {
		return myFavorite;
	}
}
