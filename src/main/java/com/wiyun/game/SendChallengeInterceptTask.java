/*
 * Ends SendChallenge after the refreshed profile arrived: hides the progress, sets RESULT_OK, then
 * finishes.
 */
package com.wiyun.game;

import android.app.Activity;

/**
 * The profile fetched after sending arrived (the session took the new points from it): the
 * challenge is done, and the screen closes with RESULT_OK.
 */
final class SendChallengeInterceptTask implements Runnable {
    private SendChallenge challenge;

    SendChallengeInterceptTask(SendChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(challenge.contentView);
        // Set before finish so the starting activity receives RESULT_OK.
        challenge.setResult(Activity.RESULT_OK);
        challenge.finish();
    }
}
