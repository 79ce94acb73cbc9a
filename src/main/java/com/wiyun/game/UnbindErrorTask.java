/*
 * Builds UnbindAccount's failure task from its root layout and the failed response.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Unbinding the account (type 3) failed.
 */
final class UnbindErrorTask extends ErrorDialogTask {
	UnbindErrorTask(UnbindAccount activity, Response response) {
		super(activity, activity.rootLayout, response);
	}
}
