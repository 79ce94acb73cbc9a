package com.wiyun.game;

/**
 * The topic is starred; the context menu now offers to unstar it.
 */
final class ShowPostStart implements Runnable {
	private final PostList list;

	ShowPostStart(PostList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.progressFrame);
	}
}
