/*
 * Passes the content frame, the done message and true to RequestDoneTask.
 */
package com.wiyun.game;

/**
 * The login details are saved (type 21): the screen closes.
 */
final class AccountRetrievalDoneTask extends RequestDoneTask {
	AccountRetrievalDoneTask(AccountRetrieval activity) {
		super(activity, activity.contentFrame, StringIds.accountRetrievalDone, true);
	}
}
