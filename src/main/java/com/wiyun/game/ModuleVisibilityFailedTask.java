/*
 * Reports the failure through ErrorDialogTask, passing the dashboard's root layout as the frame
 * whose progress overlay it handles.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * The app's module visibility could not be had: the grid keeps the game's own modules.
 */
final class ModuleVisibilityFailedTask extends ErrorDialogTask {
	ModuleVisibilityFailedTask(Dashboard dashboard, Response response) {
		super(dashboard, dashboard.rootLayout, response);
	}
}
