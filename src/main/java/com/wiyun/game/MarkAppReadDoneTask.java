/*
 * Runs for every successful mark-read reply and redraws UserAppList's rows each time.
 */
package com.wiyun.game;

import com.wiyun.game.event.Response;

/**
 * An app's news (or all of them) were marked read. Every such success passes here; only the reply
 * to this screen's own request ends its progress overlay.
 */
final class MarkAppReadDoneTask implements Runnable {
    private UserAppList appList;
    private Response response;

    MarkAppReadDoneTask(UserAppList appList, Response response) {
        this.appList = appList;
        this.response = response;
    }

    @Override
    public final void run() {
        // Only a response whose timestamp equals the screen's saved requestId is its own, so a
        // reply to another screen's request leaves the overlay up.
        if (this.response.timestamp == this.appList.requestId) {
            ViewHelper.hideProgress(this.appList.rootLayout);
        }
        this.appList.notifyListChanged();
    }
}
