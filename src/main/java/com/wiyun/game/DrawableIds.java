/*
 * The SDK's drawable resource ids, under the names the rest of its code uses.
 */
package com.wiyun.game;

/**
 * The SDK's images.
 */
public final class DrawableIds {
	public static final int divider = R.drawable.divider;
	public static final int exitIcon = R.drawable.icon_exit;
	public static final int friendListIcon = R.drawable.icon_friends;
	public static final int searchUserIcon = R.drawable.icon_search;
	public static final int appsIconPlaceholder = R.drawable.apps_icon_placeholder;
}
