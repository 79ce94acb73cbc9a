/*
 * Supplies TabPage with the static TabKey it records its live instance in, and with WiYun as its
 * first page.
 */
package com.wiyun.game;

/**
 * The wiyun tab: its key, and its content in the older Home, which starts at WiYun.
 */
public class WiYunTab extends TabPage {
	public static final TabKey KEY = new TabKey();

	TabKey key() {
		return KEY;
	}

	Class rootPage() {
		return WiYun.class;
	}
}
