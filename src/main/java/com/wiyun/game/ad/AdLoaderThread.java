package com.wiyun.game.ad;

import android.content.Context;

/**
 * Fetches the ad of a container in the background.
 */
final class AdLoaderThread extends Thread {

	private AdContainer container;

	private final Context context;

	AdLoaderThread(AdContainer container, Context context) {
		super();
		this.container = container;
		this.context = context;
	}

	@Override
	public final void run() {
		// Fetches the container's ad on this thread rather than the caller's.
		AdFetcher.fetchAd(context, container.ad);
	}
}
