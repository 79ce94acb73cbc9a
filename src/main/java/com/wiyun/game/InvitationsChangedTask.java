/*
 * Meant for the UI thread: redraws FriendList's rows through its refresh after an invitation reply
 * it did not wait for.
 */
package com.wiyun.game;

/**
 * FriendList's invitations changed by a reply it did not wait for (one accepted or rejected, or
 * all of them from another screen): the rows are redrawn.
 */
final class InvitationsChangedTask implements Runnable {
	private final FriendList list;

	InvitationsChangedTask(FriendList list) {
		this.list = list;
	}

	public void run() {
		list.refresh();
	}
}
