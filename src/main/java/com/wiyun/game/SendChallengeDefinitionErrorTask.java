/*
 * Hides the progress and shows the error; the same close runnable is passed for both callbacks, so
 * either way the alert ends, the screen finishes.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The challenge definition could not be loaded: nothing can be sent, so the screen closes after
 * the error.
 */
final class SendChallengeDefinitionErrorTask implements Runnable {
    private SendChallenge challenge;
    private Response response;

    SendChallengeDefinitionErrorTask(SendChallenge challenge, Response response) {
        this.challenge = challenge;
        this.response = response;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(challenge.contentView);
        // One runnable serves both outcomes: without a definition there is nothing to send.
        Runnable close = new Runnable() {
            public void run() {
                challenge.finish();
            }
        };
        ViewHelper.showErrorAlert(challenge, response, close, close);
    }
}
