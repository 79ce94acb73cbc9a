package com.wiyun.game;

/**
 * The layouts of the SDK's screens.
 */
public final class LayoutIds {
	static final int submitScore = R.layout.submit_score;
}
