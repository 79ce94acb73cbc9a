/*
 * Passes SearchUser's content view to ErrorDialogTask, which hides the progress on it and shows
 * the response's error.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * SearchUser's search failed: the progress overlay goes and the error shows.
 */
final class SearchUserErrorTask extends ErrorDialogTask {
	SearchUserErrorTask(SearchUser activity, Response response) {
		super(activity, activity.contentView, response);
	}
}
