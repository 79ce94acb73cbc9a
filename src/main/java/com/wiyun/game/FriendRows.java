/*
 * Static helpers shared by the friend screens' adapters. userRow resets every optional field of a
 * player row, setText shows or hides a single field, points formats a score label and textRow
 * styles a text row. Both row builders reuse any recycled view they are given, so they must only
 * receive views of their own layout, which the USER and TEXT view types keep apart.
 */
package com.wiyun.game;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

/**
 * The rows of the friend screens (FriendList, SearchUser, WhoIsPlaying, ShareGame): a player row
 * from friend_row and a text row from friend_text_row.
 */
final class FriendRows {
	/**
	 * The adapters' view types.
	 */
	static final int USER = 0;
	static final int TEXT = 1;

	private FriendRows() {
	}

	/**
	 * A player's avatar and name; the other fields are hidden until the caller sets them.
	 */
	static View userRow(Context context, Map bitmapCache, View convertView, ViewGroup parent, String userId,
			String username, String avatarUrl) {
		// A recycled row is reused as it is; every field it showed before is overwritten or hidden
		// below.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(LayoutIds.friendRow, parent, false);
		}
		((TextView) row.findViewById(ViewIds.name_text)).setText(username);
		((ImageView) row.findViewById(ViewIds.avatar_image)).setImageBitmap(TextUtils.isEmpty(userId) ? null
				: ViewHelper.loadBitmap(bitmapCache, false, "p_", userId, avatarUrl));
		// Fields left over from a recycled row are cleared and hidden here, so callers show only
		// what they set afterwards. A null or empty user id shows no avatar.
		setText(row, ViewIds.message_text, null);
		setText(row, ViewIds.point_text, null);
		setText(row, ViewIds.date_text, null);
		// The selection check is hidden; a caller that needs it must show it after this call.
		row.findViewById(ViewIds.selectCheck).setVisibility(View.GONE);
		return row;
	}

	/**
	 * Sets a text of a player row; an empty text hides its view.
	 */
	static void setText(View row, int viewId, CharSequence text) {
		TextView view = (TextView) row.findViewById(viewId);
		view.setText(text);
		// Because of this, a null or empty text hides the view, which is how userRow clears its
		// fields.
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	static String points(Context context, int point) {
		// The format string comes from resources and must take a single integer.
		return String.format(context.getString(StringIds.friendsPointsFormat), point);
	}

	/**
	 * A section label (bold on grey), or a message or "show more" (centred).
	 */
	static View textRow(Context context, View convertView, ViewGroup parent, CharSequence text, boolean label) {
		TextView row = (TextView) convertView;
		if (row == null) {
			row = (TextView) LayoutInflater.from(context).inflate(LayoutIds.friendTextRow, parent, false);
		}
		row.setText(text);
		// The style is set on every call, because a recycled row may have been the other kind.
		row.setTypeface(null, label ? Typeface.BOLD : Typeface.NORMAL);
		// Message rows get a transparent background, so a recycled label row does not keep its
		// grey.
		row.setBackgroundColor(label ? 0xFFDDE3EA : 0x00000000);
		row.setGravity(Gravity.CENTER_VERTICAL | (label ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL));
		return row;
	}
}
