/*
 * Removes ComposeTopic's progress overlay and then finishes the screen once the post succeeds.
 */
package com.wiyun.game;

/**
 * The topic is posted: the screen closes (the lists below reload through their filters).
 */
final class TopicPostedTask implements Runnable {
	private final ComposeTopic screen;

	TopicPostedTask(ComposeTopic screen) {
		this.screen = screen;
	}

	public void run() {
		ViewHelper.hideProgress(screen.rootLayout);
		screen.finish();
	}
}
