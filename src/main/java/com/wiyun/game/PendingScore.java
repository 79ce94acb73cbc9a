/*
 * Serializable record with public fields for one score submission, so it can be stored or passed
 * along as it is.
 */
package com.wiyun.game;

import java.io.Serializable;

/**
 * A score that the game asked to submit, with the id of the request that sends it.
 */
public class PendingScore implements Serializable {
	private static final long serialVersionUID = 1L;

	public String leaderboardId;
	public int score;
	public byte[] data;
	public String options;
	public String meta;
	public long requestId;
}
