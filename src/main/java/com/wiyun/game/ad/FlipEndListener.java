/*
 * Finishes a flip when its animation ends. It removes the outgoing container from the ad view,
 * recycles that container's ad bitmaps, and makes the FlipRunnable's incoming container the view's
 * current one.
 */
package com.wiyun.game.ad;

import android.view.animation.Animation;

final class FlipEndListener implements Animation.AnimationListener {

    private FlipRunnable flipRunnable;

    FlipEndListener(FlipRunnable flipRunnable) {
        this.flipRunnable = flipRunnable;
    }

    @Override
    public final void onAnimationEnd(Animation a) {
        flipRunnable.adView.removeView(flipRunnable.adView.container);
        if (flipRunnable.adView.container.getAd() != null) {
            flipRunnable.adView.container.getAd().recycleBitmaps();
        }
        // This is reassigned last so the removal and recycling above still act on the old
        // container.
        flipRunnable.adView.container = flipRunnable.incomingAd;
    }

    @Override
    public final void onAnimationRepeat(Animation a) {
        /* no-op */
    }

    @Override
    public final void onAnimationStart(Animation a) {
        /* no-op */
    }
}
