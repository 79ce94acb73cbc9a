/*
 * ErrorDialogTask bound to WhoIsPlaying's root frame, the one that holds the progress overlay.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * WhoIsPlaying's players could not be loaded: the progress overlay goes and the error shows.
 */
final class PlayersErrorTask extends ErrorDialogTask {
	PlayersErrorTask(WhoIsPlaying activity, Response response) {
		super(activity, activity.rootFrame, response);
	}
}
