/*
 * One page of a HomeV3 tab, kept as plain fields filled and read by HomeV3.
 */
package com.wiyun.game;

import android.content.Intent;
import android.view.View;

/**
 * One page in a tab of HomeV3: the child activity's id in the local activity manager, how it was
 * started (kept to rebuild the stack after a restart), its detached content view and its title.
 */
final class StackEntry {
	String uuid;
	Class activityClass;
	Intent extras;
	View container;
	CharSequence title;
}
