/*
 * Adds nothing to FrameLayout. Workspace creates these in addScreen, casts its children to this
 * type in getScreen, and sizes each one to the whole workspace.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * One screen of a {@link Workspace}; its views fill the screen.
 */
public class CellLayout extends FrameLayout {
	public CellLayout(Context context) {
		super(context);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
