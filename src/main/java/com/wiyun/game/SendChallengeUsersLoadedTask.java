package com.wiyun.game;

/**
 * A user list of SendChallenge arrived: hides the progress overlay and shows the list.
 */
final class SendChallengeUsersLoadedTask implements Runnable {
    private SendChallenge challenge;

    SendChallengeUsersLoadedTask(SendChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(challenge.contentView);
        challenge.refreshList();
    }
}
