package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A SendChallenge request failed (a user list, or the send): hides the progress overlay and shows
 * the error; the screen stays as it was.
 */
final class SendChallengeErrorTask implements Runnable {
    private SendChallenge challenge;
    private Response response;

    SendChallengeErrorTask(SendChallenge challenge, Response response) {
        this.challenge = challenge;
        this.response = response;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(challenge.contentView);
        ViewHelper.showErrorAlert(challenge, response);
    }
}
