package com.wiyun.game.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The information of a match.
 */
public final class MatchInfo {
	private AppDefinition summary;
	private ChallengeDetail detail;
	/**
	 * Opponents never come from JSON. The list starts empty and grows only through addOpponent.
	 */
	private List opponents = new ArrayList();

	/**
	 * Parse a match information from a {@link JSONObject}
	 * 
	 * @param json
	 * @return
	 */
	public static MatchInfo fromJson(JSONObject json) {
		// Both the summary and the detail come from the same JSON object, and either one being
		// null rejects the match.
		AppDefinition summary = AppDefinition.parseChallengeDefinition(json);
		if (null == summary) return null;
		ChallengeDetail detail = ChallengeDetail.parse(json);
		if (null == detail) return null;
		
		MatchInfo ret = new MatchInfo();
		ret.summary = summary;
		ret.detail = detail;
		
		return ret;
	}

	/**
	 * Get the application definition.
	 * 
	 * @return
	 */
	public final AppDefinition getSummary() {
		return summary;
	}

	/**
	 * Add an opponent
	 * 
	 * @param opponent
	 */
	public final void addOpponent(ChallengeOpponent opponent) {
		opponents.add(opponent);
	}

	/**
	 * Get the challenge record detail.
	 * 
	 * @return
	 */
	public final ChallengeDetail getDetail() {
		return detail;
	}

	/**
	 * Get the match opponent list.
	 * 
	 * @return
	 */
	public final List getOpponents() {
		// This returns the live list, so changes made through it show up in this object.
		return opponents;
	}
}
