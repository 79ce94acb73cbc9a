/*
 * Tab page that returns one shared static key and names MyWiYun as the first page opened in it.
 */
package com.wiyun.game;

/**
 * The my_wiyun tab: its key, and its content in the older Home, which starts at MyWiYun.
 */
public class MyWiYunTab extends TabPage {
	public static final TabKey KEY = new TabKey();

	TabKey key() {
		return KEY;
	}

	Class rootPage() {
		return MyWiYun.class;
	}
}
