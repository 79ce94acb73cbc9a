/*
 * Hosts a tab's pages as child activities of one ActivityGroup, keeping their LocalActivityManager
 * ids on a stack whose bottom is the root page and whose top is the page shown. open pushes a
 * page; back, popToRoot and finishFromChild pop through popTo, which destroys the popped pages and
 * shows the new top. While this instance lives, the TabKey's page field points at it.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;

import java.util.Stack;
import java.util.UUID;

/**
 * The content of one tab of the older Home: the tab's pages as child activities, one over the
 * other, the top one showing. It starts with the tab's root page.
 */
abstract class TabPage extends ActivityGroup {
	private final Stack ids = new Stack();

	abstract TabKey key();

	abstract Class rootPage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Another instance may replace this one in the key before this one is destroyed, which is
		// why onDestroy clears the field only while it still holds this page.
		key().page = this;
		open(rootPage(), null);
	}

	@Override
	protected void onDestroy() {
		if (key().page == this) {
			key().page = null;
		}
		super.onDestroy();
	}

	final void open(Class cls, Intent intent) {
		Intent launch = intent == null ? new Intent() : intent;
		launch.setClass(this, cls);
		// A fresh id for every opening makes the manager start a new instance, even when the same
		// page class is already on the stack.
		String id = UUID.randomUUID().toString();
		setContentView(getLocalActivityManager().startActivity(id, launch).getDecorView());
		ids.push(id);
	}

	final void back() {
		// At the root, size - 1 is 0, which popTo ignores, so the root page stays.
		popTo(ids.size() - 1);
	}

	final void popToRoot() {
		popTo(1);
	}

	final boolean isAtRoot() {
		return ids.size() <= 1;
	}

	/**
	 * Keeps the bottom depth pages (at least the root) and shows the top one.
	 */
	private void popTo(int depth) {
		if (depth < 1 || depth >= ids.size()) {
			return;
		}
		while (ids.size() > depth) {
			getLocalActivityManager().destroyActivity((String) ids.pop(), true);
		}
		Activity top = getLocalActivityManager().getActivity((String) ids.peek());
		setContentView(top.getWindow().getDecorView());
	}

	/**
	 * A page that finishes itself leaves with the pages above it; finishing the root closes the
	 * home.
	 */
	@Override
	public void finishFromChild(Activity child) {
		// Searches from the top down. Example: with three pages, the middle one (index 1)
		// finishing calls popTo(1), which destroys it and the page above it and shows the root.
		for (int i = ids.size() - 1; i >= 0; --i) {
			if (getLocalActivityManager().getActivity((String) ids.get(i)) == child) {
				if (i == 0) {
					finish();
				} else {
					popTo(i);
				}
				return;
			}
		}
	}
}
