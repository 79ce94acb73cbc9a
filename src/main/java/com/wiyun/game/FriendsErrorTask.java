/*
 * An error task that passes FriendList's container, where its overlay lives, as the container to
 * hide.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of FriendList failed: the progress overlay goes and the error shows.
 */
final class FriendsErrorTask extends ErrorDialogTask {
	FriendsErrorTask(FriendList list, Response response) {
		super(list, list.container, response);
	}
}
