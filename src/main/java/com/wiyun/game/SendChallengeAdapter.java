/*
 * Answers SendChallenge's list for its current mode: the primary, nearby or friends list. Counts
 * come from the mode's own list, with at least one row so an empty list shows its message. The
 * nearby list adds a load-more row while nearbyTotal exceeds what is loaded. The kind of each row
 * comes from SendChallenge.rowKindAt; kinds 2 and 5 use the message layout and the rest the user
 * layout with a checkbox. Only the placeholder row is disabled.
 */
package com.wiyun.game;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.wiyun.game.model.UserInfo;

/**
 * The rows of SendChallenge's current list: users that can be chosen (a tick shows the chosen
 * ones), an empty list's message, and the nearby list's "more" row.
 */
final class SendChallengeAdapter extends BaseAdapter {
    // SendChallenge's modes and row kinds.
    private static final int MODE_PRIMARY = 1;
    /**
     * Constants mirror SendChallenge's values and must match rowKindAt.
     */
    private static final int MODE_NEARBY = 2;
    private static final int ROW_TYPE_PRIMARY_PLACE_HOLDER = 2;
    private static final int ROW_TYPE_FRIENDS = 4;
    private static final int ROW_TYPE_LOAD_MORE = 5;

    private SendChallenge challenge;

    SendChallengeAdapter(SendChallenge challenge) {
        this.challenge = challenge;
    }

    @Override
    public int getCount() {
        if (challenge.mode == MODE_PRIMARY) {
            // An empty primary list still has one row, its placeholder message.
            return Math.max(1, challenge.primaryItems.size());
        } else if (challenge.mode == MODE_NEARBY) {
            int size = challenge.nearbyItems.size();
            if (size == 0) {
                return 1;
            }
            // With 20 loaded of 50 there are 21 rows, the last being load more; with 20 of 20
            // there are 20.
            return challenge.nearbyTotal > size ? size + 1 : size;
        } else {
            // Any mode other than 1 or 2 shows the friends list.
            return Math.max(1, challenge.friendItems.size());
        }
    }

    @Override
    public Object getItem(int position) {
        return challenge.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts: user rows and message rows, never mixed in recycling.
        return 2;
    }

    /**
     * 0: a user, 1: a message row.
     */
    @Override
    public int getItemViewType(int position) {
        return isMessageRow(SendChallenge.rowKindAt(challenge, position)) ? 1 : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Needed because the placeholder row is disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // User rows and the load-more row are tappable; only the placeholder is not.
        return SendChallenge.rowKindAt(challenge, position) != ROW_TYPE_PRIMARY_PLACE_HOLDER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int kind = SendChallenge.rowKindAt(challenge, position);
        if (isMessageRow(kind)) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(challenge).inflate(LayoutIds.chalMessageRow, parent, false);
            TextView text = (TextView) row.findViewById(ViewIds.text1);
            if (kind == ROW_TYPE_LOAD_MORE) {
                text.setText(StringIds.chalLoadMore);
            } else {
                // Message rows other than load more show the string that getItem returns.
                text.setText((String) challenge.getItem(position));
            }
            return row;
        }

        View row = convertView != null ? convertView
                : LayoutInflater.from(challenge).inflate(LayoutIds.sendChallengeRow, parent, false);
        UserInfo user = (UserInfo) challenge.getItem(position);
        ((ImageView) row.findViewById(ViewIds.icon)).setImageBitmap(ViewHelper.loadBitmap(challenge.bitmapCache,
                false, "p_", user.getUserId(), user.getAvatar()));
        ((TextView) row.findViewById(ViewIds.text1)).setText(user.getUsername());
        // The leaderboard's users are told apart by their scores, the others by their points.
        String detail;
        // Rows of kind 4 show the score through GameSession.formatScore; all other user rows show
        // points.
        if (kind == ROW_TYPE_FRIENDS) {
            detail = String.format(challenge.getString(StringIds.chalUserScore),
                    GameSession.formatScore(user.getScore()));
        } else {
            detail = String.format(challenge.getString(StringIds.chalUserPoints), user.getPoint());
        }
        ((TextView) row.findViewById(ViewIds.text2)).setText(detail);
        ((CheckBox) row.findViewById(ViewIds.checkBox)).setChecked(challenge.selectedUsers.containsKey(user
                .getUserId()));
        return row;
    }

    private static boolean isMessageRow(int kind) {
        return kind == ROW_TYPE_PRIMARY_PLACE_HOLDER || kind == ROW_TYPE_LOAD_MORE;
    }
}
