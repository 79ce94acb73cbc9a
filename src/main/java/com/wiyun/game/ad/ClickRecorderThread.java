/*
 * Runs AdFetcher.recordClick for the container's ad on a thread of its own.
 */
package com.wiyun.game.ad;

import android.content.Context;

/**
 * Records the click on a container's ad in the background.
 */
final class ClickRecorderThread extends Thread {

	private AdContainer container;

	private final Context context;

	ClickRecorderThread(AdContainer container, Context context) {
		super();
		this.container = container;
		this.context = context;
	}

	/**
	 * container.ad is read when the thread runs, so the click is recorded for the ad the container
	 * holds at that moment, not at construction.
	 */
	@Override
	public final void run() {
		// Records the click on this thread rather than the caller's.
		AdFetcher.recordClick(context, container.ad);
	}
}
