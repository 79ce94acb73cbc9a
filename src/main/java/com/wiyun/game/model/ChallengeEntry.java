/*
 * Combines a definition reference, a challenge and an opponent result, all read from one flat JSON
 * object. parse fills each part in turn and returns null as soon as a required key is empty: first
 * the definition's definition_id and app_id, then challenge_id, then id. The entry is built only
 * when all of them are present, so a returned entry always has all three parts.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Challenge entry
 * 
 */
public final class ChallengeEntry {
    private AppDefinition definition;
    private ChallengeDetail challenge;
    private ChallengeOpponent result;

    public static ChallengeEntry parse(JSONObject o) {
        ChallengeEntry entry = null;

        // do { } while (false) gives a block that break can leave early; each break leaves entry
        // null.
        do {
            final AppDefinition def = AppDefinition.parseDefinitionRef(o);
            if (def == null) {
                break;
            }

            // ChallengeDetail is filled through setters from keys at the same level as the
            // definition keys.
            final ChallengeDetail challenge = new ChallengeDetail();
            final String challengeId = o.optString("challenge_id");
            if (TextUtils.isEmpty(challengeId)) {
                break;
            }
            challenge.setRecordId(challengeId);
            challenge.setUsername(o.optString("username"));
            challenge.setUserId(o.optString("user_id"));
            challenge.setMessage(o.optString("message"));
            challenge.setBidPoint(o.optInt("bid_point"));
            challenge.setScore(o.optInt("score"));
            challenge.setHasBlob(o.optBoolean("has_blob"));
            challenge.setType(o.optInt("type"));
            challenge.setAvatar(o.optString("avatar"));

            final ChallengeOpponent opponent = new ChallengeOpponent();
            // The top-level "id" key is read as the opponent's challenge id, separately from
            // challenge_id.
            final String opponentId = o.optString("id");
            if (TextUtils.isEmpty(opponentId)) {
                break;
            }
            opponent.setChallengeId(opponentId);
            opponent.setResult(o.optInt("result"));

            // Reached only when all three checks passed; for example, JSON with definition_id,
            // app_id and challenge_id but no id returns null.
            entry = new ChallengeEntry();
            entry.definition = def;
            entry.challenge = challenge;
            entry.result = opponent;
        } while (false);

        return entry;
    }

    public final AppDefinition getDefinition() {
        return this.definition;
    }

    public final ChallengeDetail getChallenge() {
        return this.challenge;
    }
}
