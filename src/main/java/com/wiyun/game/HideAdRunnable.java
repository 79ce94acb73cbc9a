/*
 * Meant to be posted with a delay: if the home's ad view exists but still has no container by
 * then, it is set GONE so its space collapses.
 */
package com.wiyun.game;

import android.app.Activity;
import android.view.View;

import com.wiyun.game.ad.AdView;

/**
 * Run a while after the home sets up its ad view: when no ad has arrived by then, the ad view is
 * hidden so it takes no room.
 */
public class HideAdRunnable implements Runnable {
	private final Activity home;

	HideAdRunnable(Activity home) {
		this.home = home;
	}

	public void run() {
		AdView adView = (AdView) home.findViewById(ViewIds.adView);
		if (adView != null && !adView.hasContainer()) {
			adView.setVisibility(View.GONE);
		}
	}
}
