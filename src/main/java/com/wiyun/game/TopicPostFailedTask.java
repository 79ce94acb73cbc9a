/*
 * Reports a failed topic post over ComposeTopic's root layout, handing the response to
 * ErrorDialogTask.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The topic could not be posted: the error is shown and the text stays for another try.
 */
final class TopicPostFailedTask extends ErrorDialogTask {
	TopicPostFailedTask(ComposeTopic screen, Response response) {
		super(screen, screen.rootLayout, response);
	}
}
