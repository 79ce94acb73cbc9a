/*
 * Hides PostList's progress frame once the star request succeeded.
 */
package com.wiyun.game;

/**
 * The topic is starred; the context menu now offers to unstar it.
 */
final class ShowPostStarred implements Runnable {
	private final PostList list;

	ShowPostStarred(PostList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.progressFrame);
	}
}
