/*
 * Moves PostList to the page that holds the new reply and reloads it.
 */
package com.wiyun.game;

/**
 * A reply was posted to PostList's topic: the last page, where the new reply is, is loaded.
 */
final class RefreshPostsOnTopicChange implements Runnable {
	private final PostList list;

	RefreshPostsOnTopicChange(PostList list) {
		this.list = list;
	}

	public void run() {
		// The new reply is number totalReplies (from 0) among the replies, 25 to a page.
		list.currentPage = list.totalReplies / 25;
		list.loadPage();
	}
}
