/*
 * Bound to one home activity, it finishes that home on exit or challenge broadcasts and has HomeV3
 * clear its tab stacks on clear-stack. For login results it picks the matching tab buttons,
 * message view, progress bar, static ticker and offline text from HomeV3 or Home, so one receiver
 * serves both layouts.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The home's receiver of the session broadcasts (HomeV3, and the older Home): logged in (the
 * online tabs open, the progress goes, the ticker shows the counts), login failed (the offline
 * message), a challenge to play or exit (the home closes), clear stack (every tab starts again).
 */
public class LoginReceiver extends BroadcastReceiver {
	private final Activity home;

	LoginReceiver(Activity home) {
		this.home = home;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.wiyun.game.EXIT".equals(action) || "com.wiyun.game.PLAY_CHALLENGE".equals(action)) {
			home.finish();
			return;
		}
		if ("com.wiyun.game.CLEAR_STACK".equals(action)) {
			// Only HomeV3 keeps tab stacks; the older Home ignores this broadcast.
			if (home instanceof HomeV3) {
				((HomeV3) home).clearStacks();
			}
			return;
		}

		View myWiYunTab;
		View wiYunTab;
		TextView messageView;
		ProgressBar progressBar;
		NoticeSwitcher ticker;
		int offlineText;
		// Any home that is not HomeV3 is cast to Home.
		if (home instanceof HomeV3) {
			HomeV3 h = (HomeV3) home;
			myWiYunTab = h.myWiYunTabButton;
			wiYunTab = h.wiYunTabButton;
			messageView = h.messageView;
			progressBar = h.progressBar;
			ticker = HomeV3.statusTicker;
			offlineText = StringIds.OFFLINE;
		} else {
			Home h = (Home) home;
			myWiYunTab = h.myWiYunTabButton;
			wiYunTab = h.wiyunTabButton;
			messageView = h.retryText;
			progressBar = h.progressBar;
			ticker = Home.noticeSwitcher;
			offlineText = StringIds.offlineMessage;
		}

		if ("com.wiyun.game.LOGGED_IN".equals(action)) {
			myWiYunTab.setEnabled(true);
			wiYunTab.setEnabled(true);
			messageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			// A null ticker is skipped.
			if (ticker != null) {
				ticker.update();
			}
		} else if ("com.wiyun.game.LOGIN_FAILED".equals(action)) {
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(offlineText);
			progressBar.setVisibility(View.GONE);
			if (ticker != null) {
				ticker.update();
			}
		}
	}
}
