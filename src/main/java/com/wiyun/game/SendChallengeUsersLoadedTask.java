/*
 * Appends a loaded page of users to the list that was passed in, one of SendChallenge's lists. For
 * the nearby list it also records the server's total, which the adapter uses for the load-more
 * row. The list is then redrawn.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

import java.util.List;

/**
 * A user list of SendChallenge arrived: hides the progress overlay, adds the users to their list
 * and shows it. The lists change on the UI thread only, where the adapter reads them.
 */
final class SendChallengeUsersLoadedTask implements Runnable {
    private SendChallenge challenge;
    private List items;
    private Response response;

    SendChallengeUsersLoadedTask(SendChallenge challenge, List items, Response response) {
        this.challenge = challenge;
        this.items = items;
        this.response = response;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(challenge.contentView);
        // Appended rather than replaced, so paged results accumulate.
        items.addAll((List) response.data);
        // An identity check: only the nearby list is paged and keeps a total.
        if (items == challenge.nearbyItems) {
            challenge.nearbyTotal = response.totalCount;
        }
        challenge.refreshList();
    }
}
