/*
 * Second half of a flip. It hides the current container, shows the incoming one, and rotates the
 * whole ad view from 90 degrees back to 0 about its centre.
 */
package com.wiyun.game.ad;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.wiyun.game.support.Rotate3dAnimation;

final class FlipRunnable implements Runnable {

    final AdView adView;

    AdContainer incomingAd;

    public FlipRunnable(AdView adView, AdContainer incomingAd) {
        this.adView = adView;
        this.incomingAd = incomingAd;
    }

    @Override
    public final void run() {
        adView.container.setVisibility(View.GONE);

        incomingAd.setVisibility(View.VISIBLE);
        float centerX = adView.getWidth() / 2.0f;
        float centerY = adView.getHeight() / 2.0f;
        // Depth scales with width, so a 320-pixel-wide view gives -128.
        float depthZ = -0.40f * adView.getWidth();

        final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, centerX, centerY, depthZ,
                false);
        rotation.setDuration(700);
        // Fill-after keeps the final 0-degree state once the 700 ms decelerating rotation ends.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());

        // Until this listener fires, adView.container still refers to the hidden old container.
        rotation.setAnimationListener(new FlipEndListener(this));
        adView.startAnimation(rotation);
    }
}
