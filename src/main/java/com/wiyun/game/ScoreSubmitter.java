/*
 * Starts a SubmitScore activity for a leaderboard score; the score travels as a PendingScore extra
 * named "pending_score".
 */
package com.wiyun.game;

import android.content.Intent;

/**
 * The game's entry to the SDK.
 */
public final class ScoreSubmitter {
	/**
	 * Opens SubmitScore for the score, from the Context that the game handed to GameSession.
	 */
	public static void submit(String leaderboardId, int score) {
		PendingScore pendingScore = new PendingScore();
		pendingScore.leaderboardId = leaderboardId;
		pendingScore.score = score;
		// Both the intent and the start use GameSession's Context, so submit relies on GameSession
		// already holding one.
		Intent intent = new Intent(GameSession.getContext(), SubmitScore.class);
		intent.putExtra("pending_score", pendingScore);
		GameSession.getContext().startActivity(intent);
	}
}
