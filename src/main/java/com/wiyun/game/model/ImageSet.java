/*
 * A pair of small and big image references plus an optional name, read from JSON by parse, which
 * returns null unless both small and big are non-empty. Because it is Serializable, it can be
 * stored in an Intent or Bundle.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Image set
 * 
 */
public final class ImageSet implements Serializable {
    private String name;
    private String small;
    private String big;

    // {"name", "small", "big"}
    public static final ImageSet parse(JSONObject o) {
        ImageSet is = new ImageSet();

        String small = o.optString("small");
        String big = o.optString("big");
        // A name alone does not make a valid set; if either small or big is missing, the result is
        // null.
        if (!TextUtils.isEmpty(small) && !TextUtils.isEmpty(big)) {
            is.small = small;
            is.big = big;

            is.name = o.optString("name");
        }
        else {
            is = null;
        }

        return is;
    }

    public final String getSmall() {
        return this.small;
    }

    public final String getBig() {
        return this.big;
    }
}
