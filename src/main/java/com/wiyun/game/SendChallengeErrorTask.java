/*
 * Passes SendChallenge's content view to ErrorDialogTask, which hides the progress and shows the
 * error.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A SendChallenge request failed (a user list, or the send): hides the progress overlay and shows
 * the error; the screen stays as it was.
 */
final class SendChallengeErrorTask extends ErrorDialogTask {
    SendChallengeErrorTask(SendChallenge challenge, Response response) {
        super(challenge, challenge.contentView, response);
    }
}
