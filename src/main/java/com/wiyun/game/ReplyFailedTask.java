/*
 * ErrorDialogTask on ComposeReply's root layout; nothing here finishes the screen.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The reply could not be sent: the error is shown and the text stays for another try.
 */
final class ReplyFailedTask extends ErrorDialogTask {
	ReplyFailedTask(ComposeReply screen, Response response) {
		super(screen, screen.rootLayout, response);
	}
}
