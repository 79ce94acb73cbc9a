/*
 * Combines an app reference, a challenge detail and a result, all read from one JSON object. parse
 * returns null when app_id is empty or when ChallengeDetail.fromJson returns null. Otherwise all
 * three parts are set, and the result carries only the result code.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Challenge outcome
 * 
 */
public final class ChallengeOutcome {
    private AppDefinition definition;
    private ChallengeDetail challenge;
    private ChallengeOpponent result;

    // definition fields + challenge fields + challenge result
    public static ChallengeOutcome parse(JSONObject o) {
        ChallengeOutcome outcome = null;

        // Each break leaves outcome null, so a partly filled object is never returned.
        do {
            final AppDefinition def = AppDefinition.parseAppRef(o);
            if (def == null) {
                break;
            }

            final ChallengeDetail challenge = ChallengeDetail.fromJson(o);
            if (challenge == null) {
                break;
            }

            ChallengeOpponent opponent = new ChallengeOpponent();
            // No key is required for the result; a missing result reads as 0.
            opponent.setResult(o.optInt("result"));

            outcome = new ChallengeOutcome();
            outcome.definition = def;
            outcome.challenge = challenge;
            outcome.result = opponent;
        } while (false);

        return outcome;
    }

    public final AppDefinition getDefinition() {
        return this.definition;
    }

    public final ChallengeDetail getChallenge() {
        return this.challenge;
    }

    public final ChallengeOpponent getResult() {
        return this.result;
    }
}
