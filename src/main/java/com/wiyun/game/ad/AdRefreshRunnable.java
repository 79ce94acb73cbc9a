/*
 * Carries a refresh task back to its view and, when run, calls loadAd on that view.
 */
package com.wiyun.game.ad;

final class AdRefreshRunnable implements Runnable {
    private AdRefreshTask task;

    AdRefreshRunnable(AdRefreshTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.adView.loadAd();
    }
}
