package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of PostList failed (its page, a star or an unstar): the error is shown.
 */
final class ShowPostError implements Runnable {
	private final PostList list;
	private final Response response;

	ShowPostError(PostList list, Response response) {
		this.list = list;
		this.response = response;
	}

	public void run() {
		ViewHelper.hideProgress(list.progressFrame);
		ViewHelper.showErrorAlert(list, response);
	}
}
