package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * A request of the app list failed (loading apps or favourites, marking favourite or read): hides
 * the progress overlay and shows the error.
 */
final class AppListErrorTask implements Runnable {
    private UserAppList appList;
    private Response response;

    AppListErrorTask(UserAppList l, Response response) {
        this.appList = l;
        this.response = response;
    }

    @Override
    public final void run() {
        ViewHelper.hideProgress(this.appList.rootLayout);
        ViewHelper.showErrorAlert(this.appList, this.response);
    }
}
