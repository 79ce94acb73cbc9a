/*
 * Sizes itself to fit screenCount dots and draws them in a row, colouring the dot at
 * currentScreen; Workspace pushes both values in through the setters. setScreenCount asks for a
 * new layout because the measured width depends on the count, while setCurrentScreen only redraws.
 * Neither setter checks its range, so a current index outside 0..count-1 leaves every dot grey.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per screen of a {@link Workspace}; the current screen's dot is white, the
 * others grey.
 */
public class ScreenIndicatorView extends View {
	private static final int CURRENT_COLOR = 0xFFFFFFFF;
	private static final int OTHER_COLOR = 0xFF808080;

	private int screenCount;
	private int currentScreen;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int dotSize;
	private final int gap;

	public ScreenIndicatorView(Context context) {
		this(context, null);
	}

	public ScreenIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 8 dp gives 12
		// and 6 dp gives 9.
		dotSize = (int) (8 * density + 0.5f);
		gap = (int) (6 * density + 0.5f);
	}

	public void setScreenCount(int count) {
		if (count != screenCount) {
			screenCount = count;
			requestLayout();
			invalidate();
		}
	}

	public void setCurrentScreen(int screen) {
		if (screen != currentScreen) {
			currentScreen = screen;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Three 8 px dots with 6 px gaps need 3*8 + 2*6 = 36 px before padding; no screens need no
		// width.
		int width = screenCount == 0 ? 0 : screenCount * dotSize + (screenCount - 1) * gap;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(dotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = dotSize / 2f;
		float cy = getPaddingTop() + radius;
		for (int i = 0; i < screenCount; i++) {
			paint.setColor(i == currentScreen ? CURRENT_COLOR : OTHER_COLOR);
			canvas.drawCircle(getPaddingLeft() + i * (dotSize + gap) + radius, cy, radius, paint);
		}
	}
}
