/*
 * Clears ComposeReply's overlay, then finishes it; unlike RequestDoneTask it shows no toast.
 */
package com.wiyun.game;

/**
 * The reply is sent: the screen closes (the lists below reload through their filters).
 */
final class ReplySentTask implements Runnable {
	private final ComposeReply screen;

	ReplySentTask(ComposeReply screen) {
		this.screen = screen;
	}

	public void run() {
		ViewHelper.hideProgress(screen.rootLayout);
		screen.finish();
	}
}
