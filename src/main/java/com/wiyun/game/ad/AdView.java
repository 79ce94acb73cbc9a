package com.wiyun.game.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.wiyun.game.support.AdSessionTracker;

import java.io.File;
import java.util.Timer;

/**
 * A customized view for ad integration.
 */
public class AdView extends FrameLayout implements View.OnClickListener {

	/** Size type of this view. */
	private int sizeType = 2;

	private String target;

	private String appId = null;

	/**
	 * The interval, in seconds, between ad refreshes; 0 disables refreshing.
	 */
	int refreshInterval;

	/** A timer used to refresh this AdView. */
	private Timer refreshTimer;

	/** The most recently retrieved ad. */
	AdInfo adInfo;

	/** The container for the current ad. */
	AdContainer container;

	/**
	 * Keep track of the state of the container, so that we don't try to
	 * double-load the AdContainer.
	 */
	boolean loading;

	/**
	 * The optional user-specified background color.
	 */
	int backgroundColor;

	/**
	 * The optional user-specified foreground (text) color.
	 */
	int foregroundColor;

	/** Test-mode flag. */
	private boolean testMode;

	/** When true, the view reports GONE while it has no container. */
	private boolean hideWhenEmpty;

	/** Listener passed to each new AdContainer. */
	AdContainerListener listener;

	/** Content type of requested ads. */
	private String contentType = "*/*";

	/**
	 * Deletes the files in the application's cache directory that were last
	 * modified over 24 hours ago.
	 */
	private void cleanCache() {
		// listFiles returns null when the cache directory cannot be listed, in which case nothing
		// is deleted.
		final File[] files = getContext().getCacheDir().listFiles();
		if (files == null) {
			return;
		}

		// 86400000 ms is 24 hours (24 * 60 * 60 * 1000); only files modified strictly before this
		// cutoff are deleted.
		final long cutoff = System.currentTimeMillis() - 86400000;
		for (File file : files) {
			if (cutoff - file.lastModified() > 0) {
				file.delete();
			}
		}
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClickable(true);

		// Every AdView constructed prunes the whole application cache directory, not only files
		// this view wrote.
		cleanCache();
	}

	/**
	 * Starts loading a new ad in the background, unless a load is already in
	 * progress.
	 */
	public final synchronized void loadAd() {
		// The loading flag is cleared by AdDisplayTask when it finishes (or by AdFetchThread after
		// an error), so repeated calls during a fetch start no second thread.
		if (!loading) {
			adInfo = null; // Force the next ad to be treated as a new ad.
			loading = true;
			AdFetchThread adFetchThread = new AdFetchThread(this);
			adFetchThread.start();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdSessionTracker.attach(getContext());
		// Starts refreshing again when the view comes back into a focused window.
		onWindowFocusChanged(hasWindowFocus());
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops refreshing as losing focus does, so the timer no longer holds this view.
		onWindowFocusChanged(false);
		AdSessionTracker.detach();
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		synchronized (this) {
			if (hasWindowFocus && refreshInterval > 0) {
				// A cancelled Timer cannot be rescheduled, so it is dropped and a fresh one is
				// created each time focus returns.
				if (refreshTimer == null) {
					refreshTimer = new Timer();
					// Delay and period are both in milliseconds, e.g. an interval of 30 gives a
					// first refresh after 30000 ms and then every 30000 ms.
					refreshTimer.schedule(new AdRefreshTask(this),
							refreshInterval * 1000, refreshInterval * 1000);
				}
			} else if (refreshTimer != null) {
				// Losing focus, or an interval of 0 or less, stops refreshing until focus is
				// regained with a positive interval.
				refreshTimer.cancel();
				refreshTimer = null;
			}
		}
	}

	/**
	 * Changes the background color at runtime.
	 * 
	 * @param color
	 *            Set the background color for the AdView
	 */
	@Override
	public void setBackgroundColor(int color) {
		backgroundColor = color;
		if (container != null) {
			container.setBackgroundColor(color);
		}
		invalidate();
	}

	/**
	 * Changes the foreground color at runtime.
	 * 
	 * @param color
	 *            Set the foreground color for the AdView.
	 */
	public final void setForegroundColor(int color) {
		foregroundColor = color;
		if (container != null) {
			container.setTextColor(color);
		}
		invalidate();
	}

	/**
	 * Sets the listener passed to new AdContainers.
	 */
	public final void setListener(AdContainerListener listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}

	/**
	 * Sets the APP ID, if any.
	 * 
	 * @param appId
	 *            APP-specific ID.
	 */
	public final void setAppId(String appId) {
		this.appId = appId;
	}

	/** Sets the test-mode flag. */
	public final void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * @return true if this view has an ad container.
	 */
	public final boolean hasContainer() {
		return container != null;
	}

	/** Returns the app-specific ID, if any. */
	protected final String getAppId() {
		return appId;
	}

	/** Returns the content type of requested ads. */
	final String getContentType() {
		return contentType;
	}

	/** Returns whether this AdView is in test-mode. */
	public final boolean isTestMode() {
		return testMode;
	}

	@Override
	public int getVisibility() {
		// Reports GONE only while hideWhenEmpty is set and no container exists; otherwise the
		// view's own visibility is returned.
		return hasContainer() ? super.getVisibility()
				: (hideWhenEmpty ? GONE : super.getVisibility());
	}

	/** Visibility of the view itself, ignoring the hide-when-empty rule. */
	final int getViewVisibility() {
		// Used where the real stored visibility is needed, without the hide-when-empty
		// substitution.
		return super.getVisibility();
	}

	/**
	 * Applies the visibility to this view and all of its children.
	 */
	@Override
	public void setVisibility(int visibility) {
		// Compares against the stored value rather than the overridden getVisibility, so a
		// hidden-when-empty view can still be set.
		if (super.getVisibility() == visibility) {
			return;
		}
		synchronized (this) {
			final int numChildren = getChildCount();
			for (int i = 0; i < numChildren; ++i) {
				getChildAt(i).setVisibility(visibility);
			}
			super.setVisibility(visibility);
		}

	}

	/** Returns the AdView size-type. */
	public final int getSizeType() {
		return sizeType;
	}

	/**
	 * Returns the target value.
	 */
	final String getTarget() {
		return target;
	}
}
