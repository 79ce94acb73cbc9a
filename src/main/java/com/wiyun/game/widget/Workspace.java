/*
 * Lays its children side by side, each exactly the workspace's size, and shows one of them by
 * setting scrollX to index times width. Both touch handlers share touchState, the down and last x,
 * and one VelocityTracker. Once a drag passes the touch slop, moves scroll the row directly, and
 * the release picks a target screen and starts the Scroller. The settle Runnable then steps the
 * scroll every FRAME_MS. When the Scroller finishes, settle makes nextScreen current and tells the
 * indicator and the listeners.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of screens ({@link CellLayout}s), each as large as the workspace, of which one shows at a
 * time. The user drags the row sideways; on release it settles on the nearest screen, or on the
 * next / previous one after a fling. A {@link ScreenIndicatorView} shows the screen, and
 * {@link WorkspaceListener}s are told of drags and screen changes.
 */
public class Workspace extends ViewGroup {
	private static final int INVALID_SCREEN = -1;
	// A release faster than this (dp per second) moves one screen on.
	private static final int SNAP_VELOCITY_DP = 600;
	/**
	 * Settling takes two ms per pixel of distance, up to this cap: 120 px take 240 ms, and 480 px
	 * take 400.
	 */
	private static final int MAX_SETTLE_MS = 400;
	private static final int FRAME_MS = 16;

	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;

	private int currentScreen;
	private int nextScreen = INVALID_SCREEN;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchState = TOUCH_STATE_REST;
	private float downMotionX;
	private float lastMotionX;
	private int touchSlop;
	private int maximumVelocity;
	private int snapVelocity;
	private ScreenIndicatorView indicator;
	/**
	 * Raw list of WorkspaceListener. addListener skips duplicates, so each listener hears every
	 * event once.
	 */
	private List listeners = new ArrayList();

	// Moves the row one frame on while it settles; at the end the target screen becomes current.
	private final Runnable settle = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
			}
			// Each run posts the next one FRAME_MS later until the Scroller finishes. Every caller
			// that starts or stops a settle first removes any pending post, so only one loop runs
			// at a time.
			if (!scroller.isFinished()) {
				postDelayed(this, FRAME_MS);
			} else if (nextScreen != INVALID_SCREEN) {
				currentScreen = nextScreen;
				nextScreen = INVALID_SCREEN;
				updateIndicator();
				for (int i = 0; i < listeners.size(); i++) {
					((WorkspaceListener) listeners.get(i)).onScreenChanged(currentScreen);
				}
			}
		}
	};

	public Workspace(Context context) {
		this(context, null);
	}

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		// 600 dp/s becomes 1200 px/s at density 2. These are the same units VelocityTracker
		// reports after computeCurrentVelocity(1000).
		snapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setScreenIndicator(ScreenIndicatorView indicator) {
		this.indicator = indicator;
		updateIndicator();
	}

	public void addListener(WorkspaceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Adds an empty screen at the end.
	 */
	public void addScreen() {
		addView(new CellLayout(getContext()));
		updateIndicator();
	}

	public CellLayout getScreen(int index) {
		return (CellLayout) getChildAt(index);
	}

	/**
	 * Shows the screen at once, without scrolling to it.
	 */
	public void setCurrentScreen(int screen) {
		// The pending settle is cancelled and its target dropped before the jump, so a late settle
		// run cannot overwrite the screen set here.
		removeCallbacks(settle);
		scroller.abortAnimation();
		nextScreen = INVALID_SCREEN;
		// With no children, clamp yields 0. Before the first layout getWidth is 0, so the scroll
		// stays at 0 until onLayout aligns it. Listeners hear onScreenChanged even if the screen
		// is unchanged.
		currentScreen = clamp(screen);
		scrollTo(currentScreen * getWidth(), 0);
		updateIndicator();
		for (int i = 0; i < listeners.size(); i++) {
			((WorkspaceListener) listeners.get(i)).onScreenChanged(currentScreen);
		}
	}

	/**
	 * Stops scrolling and lets go of the listeners, the indicator and the screens.
	 */
	public void release() {
		removeCallbacks(settle);
		scroller.abortAnimation();
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		listeners.clear();
		indicator = null;
		removeAllViews();
	}

	private int clamp(int screen) {
		return Math.max(0, Math.min(screen, getChildCount() - 1));
	}

	private void updateIndicator() {
		if (indicator != null) {
			indicator.setScreenCount(getChildCount());
			indicator.setCurrentScreen(currentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		// Realigning only when the size changed and no settle is running keeps a resize from
		// leaving the row between screens. It also never jumps over a running animation.
		if (changed && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST) {
			return true;
		}
		// The tracker also collects intercepted events, so a fling's velocity includes the moves
		// made before the drag was taken over.
		trackVelocity(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downMotionX = lastMotionX = ev.getX();
			touchState = TOUCH_STATE_REST;
			if (!scroller.isFinished()) {
				// Caught while settling: the drag goes on from here.
				startScrolling();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The distance is measured from the down point, not from the last move, so slow
			// creeping still starts a drag once the total passes touchSlop.
			if (Math.abs(ev.getX() - downMotionX) > touchSlop) {
				// lastMotionX restarts here so that the first scrolled move doesn't jump the row
				// by the slop distance.
				lastMotionX = ev.getX();
				startScrolling();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		// Returning true takes the rest of the gesture away from the screens; until a drag starts,
		// the children keep it.
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downMotionX = lastMotionX = x;
			if (!scroller.isFinished()) {
				startScrolling();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == TOUCH_STATE_REST && Math.abs(x - downMotionX) > touchSlop) {
				lastMotionX = x;
				startScrolling();
			}
			if (touchState == TOUCH_STATE_SCROLLING) {
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				// A finger moving left makes x fall and scrollX rise by the same amount. With 3
				// screens at width 480, the clamp keeps scrollX within 0..960.
				int target = getScrollX() + (int) (lastMotionX - x);
				lastMotionX = x;
				scrollTo(Math.max(0, Math.min(target, maxScrollX)), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchState == TOUCH_STATE_SCROLLING) {
				velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				// A positive velocity is a rightward fling and goes back one screen. The step
				// counts from currentScreen, not from where the drag left the row. Below
				// snapVelocity, or when already at the first or last screen, the nearest screen
				// wins.
				if (velocityX > snapVelocity && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocityX < -snapVelocity && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToNearest();
				}
			}
			touchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (touchState == TOUCH_STATE_SCROLLING) {
				snapToNearest();
			}
			touchState = TOUCH_STATE_REST;
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void startScrolling() {
		removeCallbacks(settle);
		scroller.abortAnimation();
		touchState = TOUCH_STATE_SCROLLING;
		for (int i = 0; i < listeners.size(); i++) {
			((WorkspaceListener) listeners.get(i)).onScrollStarted();
		}
	}

	private void snapToNearest() {
		int width = getWidth();
		// Adding half a width rounds to the closest screen: at width 480, scrollX 700 gives
		// (700+240)/480 = 1, and 730 gives 2.
		snapToScreen(width == 0 ? currentScreen : (getScrollX() + width / 2) / width);
	}

	private void snapToScreen(int screen) {
		screen = clamp(screen);
		// nextScreen is set before the scroll starts, so the settle run can commit it when the
		// Scroller finishes. Listeners hear onScreenChanging even when the target is the current
		// screen.
		nextScreen = screen;
		for (int i = 0; i < listeners.size(); i++) {
			((WorkspaceListener) listeners.get(i)).onScreenChanging(screen);
		}
		int delta = screen * getWidth() - getScrollX();
		// A zero delta gives a zero duration. The posted settle then finds the Scroller finished
		// and still commits the target and notifies the listeners.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(MAX_SETTLE_MS, Math.abs(delta) * 2));
		removeCallbacks(settle);
		post(settle);
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void releaseVelocityTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
