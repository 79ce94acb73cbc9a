/*
 * Passes a failed app-list response to the shared error-dialog task, anchored on the list's root
 * layout, whichever list request failed.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of the app list failed (loading apps or favourites, marking favourite or read): hides
 * the progress overlay and shows the error.
 */
final class AppListErrorTask extends ErrorDialogTask {
    AppListErrorTask(UserAppList appList, Response response) {
        super(appList, appList.rootLayout, response);
    }
}
