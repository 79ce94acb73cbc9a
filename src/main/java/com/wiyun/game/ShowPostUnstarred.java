/*
 * Hides PostList's progress frame once the unstar request succeeded.
 */
package com.wiyun.game;

/**
 * The topic's star is removed; the context menu now offers to star it.
 */
final class ShowPostUnstarred implements Runnable {
	private final PostList list;

	ShowPostUnstarred(PostList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.progressFrame);
	}
}
