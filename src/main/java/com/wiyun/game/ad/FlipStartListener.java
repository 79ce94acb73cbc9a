/*
 * Listens to the first flip animation and, when it ends, posts a FlipRunnable that starts the
 * second half with the incoming container.
 */
package com.wiyun.game.ad;

import android.view.animation.Animation;

final class FlipStartListener implements Animation.AnimationListener {

    private final AdContainer container;

    private AdView adView;

    FlipStartListener(AdView adView, AdContainer container) {
        this.adView = adView;
        this.container = container;
    }

    @Override
    public final void onAnimationEnd(Animation a) {
        // The runnable is posted rather than run here, so the next animation starts after this end
        // callback returns.
        adView.post(new FlipRunnable(adView, container));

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
