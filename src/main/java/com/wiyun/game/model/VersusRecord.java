/*
 * Totals of challenge results for one app definition, read from JSON by parse. The definition
 * comes from AppDefinition.parseBasic on the same object, so a record needs a non-empty "id";
 * without one, parse returns null. Each count and point total defaults to 0 when absent, and
 * nothing changes after parsing.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Overall record
 * 
 */
public final class VersusRecord {
    private AppDefinition definition;
    private int winCount;
    private int lossCount;
    private int tieCount;
    private int winPoint;
    private int lossPoint;
    private int rejectCount;

    // fields defined in AppDefinition + {"win_count" : 1234567, "loss_count" :
    // 1234567, "tie_count" : 1234567, "reject_count" : 1234567, "win_point" :
    // 1234567, "loss_point" : 1234567}
    public static VersusRecord parse(JSONObject o) {
        VersusRecord record = null;

        // do { } while (false) lets break leave with record still null.
        do {
            AppDefinition def = AppDefinition.parseBasic(o);
            if (def == null) {
                break;
            }

            record = new VersusRecord();
            record.definition = def;
            // For example, {"id": 4, "win_count": 3} gives a record with 3 wins and 0 for every
            // other total.
            record.winCount = o.optInt("win_count");
            record.lossCount = o.optInt("loss_count");
            record.tieCount = o.optInt("tie_count");
            record.rejectCount = o.optInt("reject_count");
            record.winPoint = o.optInt("win_point");
            record.lossPoint = o.optInt("loss_point");
        } while (false);

        return record;
    }

    public final int getWinCount() {
        return winCount;
    }

    public final int getLossCount() {
        return lossCount;
    }

    public final int getTieCount() {
        return tieCount;
    }

    public final int getRejectCount() {
        return rejectCount;
    }

    public final int getWinPoint() {
        return winPoint;
    }

    public final int getLossPoint() {
        return lossPoint;
    }

    public final AppDefinition getDefinition() {
        return this.definition;
    }
}
