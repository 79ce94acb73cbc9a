/*
 * Clips the children's drawing, not the view's own background, to a rounded rectangle. On each
 * dispatchDraw it rebuilds a path the size of the view and clips the canvas to it between save and
 * restoreToCount. With rounded off, children draw normally.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that clips its children to a rectangle with rounded corners, unless set square.
 */
public class RoundRectFrameLayout extends FrameLayout {
	private static final float RADIUS_DP = 8;

	private final Path clip = new Path();
	private final RectF bounds = new RectF();
	private boolean rounded = true;

	public RoundRectFrameLayout(Context context) {
		super(context);
	}

	public RoundRectFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRounded(boolean rounded) {
		if (this.rounded != rounded) {
			this.rounded = rounded;
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!rounded) {
			super.dispatchDraw(canvas);
			return;
		}
		// At density 2 the 8 dp radius becomes 16 px; it is recomputed on every draw.
		float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
		bounds.set(0, 0, getWidth(), getHeight());
		clip.reset();
		clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		// restoreToCount removes the clip again, so nothing drawn after the children is clipped.
		int saved = canvas.save();
		canvas.clipPath(clip);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
