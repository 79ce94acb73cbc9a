/*
 * Aliases the resource ids of the notice slide-in and slide-out animations.
 */
package com.wiyun.game;

/**
 * The SDK's animations.
 */
public final class AnimIds {
	public static final int noticeIn = R.anim.push_up_in;
	public static final int noticeOut = R.anim.push_up_out;
}
