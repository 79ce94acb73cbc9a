/*
 * Passes the screen's content frame and the response to ErrorDialogTask, which shows it.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * Saving the login details (type 21) failed.
 */
final class AccountRetrievalFailedTask extends ErrorDialogTask {
	AccountRetrievalFailedTask(AccountRetrieval activity, Response response) {
		super(activity, activity.contentFrame, response);
	}
}
