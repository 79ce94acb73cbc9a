/*
 * An error task that passes FanClub's root layout as the container of the overlay to hide.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A FanClub request (the app's info, join or leave) failed: the error is shown.
 */
final class FanClubFailedTask extends ErrorDialogTask {
	FanClubFailedTask(FanClub club, Response response) {
		super(club, club.rootLayout, response);
	}
}
