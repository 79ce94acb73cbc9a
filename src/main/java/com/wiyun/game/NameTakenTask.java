/*
 * Error task for name requests that handles status 409 itself by clearing the overlay and showing
 * an info alert; every other status gets ErrorDialogTask's handling.
 */
package com.wiyun.game;

import android.app.Activity;
import android.view.ViewGroup;

import com.wiyun.game.event.Response;

/**
 * A failed create (type 2) or rename (type 18): a name another player has (409) is told as "name
 * taken", any other failure as the error alert.
 */
final class NameTakenTask extends ErrorDialogTask {
	NameTakenTask(Activity activity, ViewGroup progressFrame, Response response) {
		super(activity, progressFrame, response);
	}

	public void run() {
		if (response.statusCode != 409) {
			super.run();
			return;
		}
		// The overlay must be cleared here because super.run is skipped on this path.
		ViewHelper.hideProgress(progressFrame);
		ViewHelper.showInfoAlert(activity, activity.getString(StringIds.nameTakenTitle),
				activity.getString(StringIds.nameTakenMessage));
	}
}
