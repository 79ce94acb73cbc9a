/*
 * Routes page moves for one tab: to the tab's TabPage while it is set, otherwise opens through
 * GameSession.navigator. Back and home do nothing without a page.
 */
package com.wiyun.game;

import android.content.Intent;

/**
 * One tab of the home (AppTab.KEY, MyWiYunTab.KEY, WiYunTab.KEY): the key HomeV3 files the tab's
 * titles under, and for the older Home the page moves in that tab, made on the tab's page stack
 * while it exists.
 */
public final class TabKey {
	/**
	 * The tab's content in the older Home, while it exists.
	 */
	TabPage page;

	public void goBack() {
		if (page != null) {
			page.back();
		}
	}

	public void goHome() {
		if (page != null) {
			page.popToRoot();
		}
	}

	public void startPage(Class cls, Intent intent) {
		if (page != null) {
			page.open(cls, intent);
		} else {
			GameSession.navigator.open(cls, intent);
		}
	}

	/**
	 * True while the tab shows its root page, whose counts come from the own profile.
	 */
	public boolean needsRefresh() {
		// With no page the tab counts as at its root.
		return page == null || page.isAtRoot();
	}
}
