/*
 * Toasts that the challenge was sent, then asks for the user's profile again.
 */
package com.wiyun.game;

import android.widget.Toast;

/**
 * The challenge was sent and its bids were taken from the user's points: fetches the user's
 * profile again (SendChallenge intercepts the reply and closes).
 */
final class SendChallengeSentTask implements Runnable {
    private SendChallenge challenge;

    SendChallengeSentTask(SendChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public final void run() {
        Toast.makeText(challenge, StringIds.chalSent, Toast.LENGTH_SHORT).show();
        // requestId now names the profile request rather than the send.
        challenge.requestId = ApiRequests.refreshUser(GameSession.getUserId());
    }
}
