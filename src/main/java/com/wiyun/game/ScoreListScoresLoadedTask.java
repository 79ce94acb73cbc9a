/*
 * Posted to the UI thread per finished request; ScoreList.onRequestFinished decides whether it was
 * the last pending one.
 */
package com.wiyun.game;

/**
 * Runs on the UI thread after ScoreList got an answer to its scores or own-score request: once
 * none is pending, the list is redrawn and the progress hidden.
 */
final class ScoreListScoresLoadedTask implements Runnable {
	private final ScoreList list;

	ScoreListScoresLoadedTask(ScoreList list) {
		this.list = list;
	}

	public void run() {
		ScoreList.onRequestFinished(list);
	}
}
