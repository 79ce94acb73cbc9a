/*
 * Shows the failed login's error dialog over UseAnotherAccount's root layout.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The password login (type 6) failed.
 */
final class LoginErrorTask extends ErrorDialogTask {
	LoginErrorTask(UseAnotherAccount activity, Response response) {
		super(activity, activity.rootLayout, response);
	}
}
