/*
 * Flags for which modules of an app are shown, read from JSON by parse, and the list of enabled
 * module ids built from them. parse never returns null, and each missing flag defaults to true.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

/**
 * Module visibility of app
 * 
 */

public final class ModuleVisibility {
    private boolean showLeaderboard;
    private boolean showAchievement;
    private boolean showChallenge;
    private boolean showDiscussion;
    private boolean showWhoIsPlaying;

    // {"show_leaderboard" : true, "show_achievement" : true, "show_challenge" : true,
    // "show_discussion" : true, "show_who_is_playing" : true}
    public static ModuleVisibility parse(JSONObject o) {
        ModuleVisibility mv = new ModuleVisibility();

        // An absent key shows the module; only an explicit false hides it.
        mv.showLeaderboard = o.optBoolean("show_leaderboard", true);
        mv.showAchievement = o.optBoolean("show_achievement", true);
        mv.showChallenge = o.optBoolean("show_challenge", true);
        mv.showDiscussion = o.optBoolean("show_discussion", true);
        mv.showWhoIsPlaying = o.optBoolean("show_who_is_playing", true);

        return mv;
    }

    // module ids 1..5 follow the flags above; 6 is always present
    public final int[] getEnabledModuleIds() {
        // Sized for the most ids possible: five flags plus the fixed 6.
        int[] tmp = new int[6];
        int count = 0;
        if (this.showLeaderboard) {
            tmp[count++] = 1;
        }
        if (this.showAchievement) {
            tmp[count++] = 2;
        }
        if (this.showChallenge) {
            tmp[count++] = 3;
        }
        if (this.showDiscussion) {
            tmp[count++] = 4;
        }
        if (this.showWhoIsPlaying) {
            tmp[count++] = 5;
        }
        tmp[count++] = 6;

        // For example, all flags true fills six slots, so count equals 6 and tmp is returned as
        // is. With showChallenge false the result is 1, 2, 4, 5, 6, copied into a five-element
        // array. Ids always come out in ascending order.
        if (count < tmp.length) {
            int[] ret = new int[count];
            System.arraycopy(tmp, 0, ret, 0, count);
            return ret;
        }
        else {
            return tmp;
        }
    }
}
