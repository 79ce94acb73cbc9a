/*
 * Passes PostList's progress frame to ErrorDialogTask, which hides it and shows the error.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of PostList failed (its page, a star or an unstar): the error is shown.
 */
final class ShowPostError extends ErrorDialogTask {
	ShowPostError(PostList list, Response response) {
		super(list, list.progressFrame, response);
	}
}
