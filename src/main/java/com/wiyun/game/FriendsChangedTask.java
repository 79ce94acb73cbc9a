/*
 * A UI-thread Runnable. When FriendList shows friends, it empties the list, shows the overlay and
 * asks for the friends again, storing the new request id on the list.
 */
package com.wiyun.game;

/**
 * A friend was removed: FriendList loads its friends again, unless its invitations tab has been
 * opened since.
 */
final class FriendsChangedTask implements Runnable {
	private final FriendList list;

	FriendsChangedTask(FriendList list) {
		this.list = list;
	}

	public void run() {
		if (list.tabMode == 1) {
			ViewHelper.showProgress(list.container);
			// Cleared first, so stale friends disappear while the reply is awaited.
			list.friends.clear();
			list.refresh();
			list.requestId = ApiRequests.getFriends(list.userId);
		}
	}
}
