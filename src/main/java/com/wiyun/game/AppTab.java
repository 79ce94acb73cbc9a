/*
 * Links the app tab's one shared key to Dashboard as the page the tab opens on.
 */
package com.wiyun.game;

/**
 * The app tab: its key, and its content in the older Home, which starts at Dashboard.
 */
public class AppTab extends TabPage {
	public static final TabKey KEY = new TabKey();

	TabKey key() {
		return KEY;
	}

	Class rootPage() {
		return Dashboard.class;
	}
}
