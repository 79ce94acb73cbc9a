/*
 * Fills SendChallenge's header from the loaded definition: name, the bid range with the user's
 * current points, and the icon.
 */
package com.wiyun.game;

/**
 * The challenge definition arrived: the header shows its name, icon and bid range. The progress
 * overlay stays for the user list that is loading now.
 */
final class SendChallengeDefinitionLoadedTask implements Runnable {
    private SendChallenge challenge;

    SendChallengeDefinitionLoadedTask(SendChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public final void run() {
        // A maximum of 0 is shown as the no-limit string instead of a number.
        int max = challenge.definition.getMaxPoint();
        challenge.headerLabel.setText(challenge.definition.getName());
        // Arguments in order: minimum bid, maximum or no limit, then the user's points.
        challenge.subtitleLabel.setText(String.format(challenge.getString(StringIds.bid_range),
                String.valueOf(challenge.definition.getMinPoint()),
                max == 0 ? challenge.getString(StringIds.no_limit) : String.valueOf(max),
                GameSession.getCurrentUser().getPoint()));
        // Loaded under "def_" and the definition id; SendChallengeReceiver matches that path to
        // update this header when the icon arrives.
        challenge.avatarImage.setImageBitmap(ViewHelper.loadBitmap(challenge.bitmapCache, false, "def_",
                challenge.definition.getId(), challenge.definition.getIcon()));
    }
}
