/*
 * A UI-thread Runnable run after FriendList has stored a reply's data. It hides the overlay, then
 * redraws the rows from the updated lists.
 */
package com.wiyun.game;

/**
 * The reply to FriendList's own request arrived and its lists are updated: the progress overlay
 * goes and the rows show them (friends or invitations loaded, invitations accepted or rejected).
 */
final class FriendsLoadedTask implements Runnable {
	private final FriendList list;

	FriendsLoadedTask(FriendList list) {
		this.list = list;
	}

	public void run() {
		ViewHelper.hideProgress(list.container);
		list.refresh();
	}
}
