package com.wiyun.game.ad;

import android.content.Context;
import android.util.Log;

import com.wiyun.game.GameCore;

final class AdFetchThread extends Thread {
    final AdView adView;

    AdFetchThread(AdView adView) {
        this.adView = adView;
    }

    @Override
    public final void run() {
        try {
            Context context = adView.getContext();

            // The fetch runs off the UI thread. On an exception it is logged, no display task is
            // posted and the loading flag is cleared, so a later loadAd tries again.
            adView.adInfo = AdFetcher.fetchAd(context, adView);
            GameCore.getHandler().post(new AdDisplayTask(this));
        } catch (Exception e) {
            Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
            synchronized (adView) {
                adView.loading = false;
            }
        }
    }
}
