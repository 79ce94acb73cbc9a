/*
 * Puts a freshly fetched ad on screen inside the AdView held by the given AdFetchThread, then
 * clears the view's loading flag so loadAd can start another fetch. If the fetched ad equals the
 * one the current container already shows, the container is only re-attached if needed. Otherwise
 * a new AdContainer is built with resolved colors, the listener is notified, and the container is
 * added. It then fades in (first ad), starts a 3D flip (replacing an ad), or swaps in directly
 * when the view is not visible.
 */
package com.wiyun.game.ad;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import com.wiyun.game.support.Rotate3dAnimation;

final class AdDisplayTask implements Runnable {

	private AdFetchThread loader;

	AdDisplayTask(AdFetchThread loader) {
		this.loader = loader;
	}

	@Override
	public final void run() {
		// Reads loader.adView on each run, so the task acts on whatever view the loader holds at
		// that moment.
		final AdView adView = loader.adView;

		if (adView.container != null) {
			adView.container.setVisibility(View.VISIBLE);
		}
		if (adView.adInfo != null) {
			// Locks the AdView, the same monitor loadAd and setListener use, while adInfo and
			// container are read and replaced.
			synchronized (adView) {
				if ((adView.container != null)
						&& adView.adInfo.equals(adView.container.getAd())) {
					if (adView.container.getParent() == null) {
						adView.addView(adView.container);
					}
					adView.adInfo.recycleBitmaps();
				} else {
					// Captured before container is reassigned below, so it still tells whether any
					// ad was shown before.
					final boolean isInitialAdForAdView = (adView.container == null);
					final AdContainer tempAdContainer = new AdContainer(
							adView.getContext(), adView.adInfo, adView.listener);

					// Colors fall back from user value to ad value to default, with 0 meaning
					// unset: user 0 and ad 0 give Color.BLACK. A user-chosen fully transparent
					// black (0) is therefore never kept.
					int tempBackgroundColor = adView.backgroundColor;
					if (tempBackgroundColor == 0) {
						tempBackgroundColor = adView.adInfo.backgroundColor;
					}
					if (tempBackgroundColor == 0) {
						tempBackgroundColor = Color.BLACK;
					}

					int color = adView.foregroundColor;
					if (color == 0) {
						color = adView.adInfo.textColor;
					}
					if (color == 0) {
						color = Color.WHITE;
					}

					tempAdContainer.setBackgroundColor(tempBackgroundColor);
					tempAdContainer.setTextColor(color);

					// The new container takes the AdView's own visibility.
					final int visibility = adView.getViewVisibility();
					tempAdContainer.setVisibility(visibility);

					try {
						if (adView.listener != null) {
							try {
								adView.listener.onAdStateChanged(); // Call
								// this before
								// adding the
								// tempAdContainer
								// as a child.
							} catch (Exception e) {
								Log.w("WiYun",
										"Unhandled exception raised in your AdListener.onAdLoaded().",
										e);
							}
						}
						adView.addView(tempAdContainer);
						if (visibility == View.VISIBLE) {
							if (isInitialAdForAdView) {
								// There was no previous AdContainer -> fade in.
								adView.container = tempAdContainer;
								AlphaAnimation anim = new AlphaAnimation(0.0f,
										1.0f);
								anim.setDuration(350);
								anim.startNow();
								// We want the alpha change to stay.
								anim.setFillAfter(true);
								anim.setInterpolator(new AccelerateInterpolator());
								adView.startAnimation(anim);
							} else {
								// Roll out new ad.
								tempAdContainer.setVisibility(View.GONE);

								// Rotates about the view's centre, pushed back by 40% of its
								// width: a 320x50 view gives pivot (160, 25) and depth -128.
								final float pivotX = adView.getWidth() / 2.0f;
								final float pivotY = adView.getHeight() / 2.0f;
								final float pivotZ = adView.getWidth() * -0.4f;

								final Rotate3dAnimation rotation = new Rotate3dAnimation(
										0, -90, pivotX, pivotY, pivotZ, true);
								rotation.setDuration(700);
								rotation.setFillAfter(true);
								rotation.setInterpolator(new AccelerateInterpolator());
								rotation.setAnimationListener(new FlipStartListener(
										adView, tempAdContainer));
								adView.startAnimation(rotation);
							}
						} else {
							// No animation, simply remove the old AdContainer
							// and start showing the new one.
							if (adView.container != null) {
								// Without an animation, the old container is detached and its
								// bitmaps released right away.
								adView.removeView(adView.container);
								if (adView.container.getAd() != null) {
									adView.container.getAd().recycleBitmaps();
								}
							}
							adView.container = tempAdContainer;
						}
					} catch (Exception e) {
						Log.e("WiYun",
								"Unhandled exception placing AdContainer into AdView.",
								e);
					}
				}
			}
		} else if (adView.container != null
				&& adView.container.getParent() == null) {
			// With no new ad, a container that was detached earlier is put back into the view.
			adView.addView(adView.container);
		}

		synchronized (adView) {
			// Cleared on every path, including after the caught exceptions, so a failed display
			// does not block later loads.
			adView.loading = false;
		}
	}
}
