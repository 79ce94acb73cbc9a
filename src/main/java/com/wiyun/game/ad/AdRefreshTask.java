/*
 * Timer task that, when it fires, may log the view's refresh interval in seconds and then posts an
 * AdRefreshRunnable to the view.
 */
package com.wiyun.game.ad;

import android.util.Log;

import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {
    final AdView adView;

    AdRefreshTask(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        if (Log.isLoggable("WiYun", Log.DEBUG)) {
            Log.d("WiYun", "Requesting a fresh ad because a request interval passed (" + adView.refreshInterval + " seconds).");
        }
        // TimerTask.run executes on the Timer's own thread, so loadAd is posted to the view's UI
        // thread instead of being called here.
        adView.post(new AdRefreshRunnable(this));
    }
}
