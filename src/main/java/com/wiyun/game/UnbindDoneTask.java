/*
 * Builds UnbindAccount's success task from its root layout and the unbindDone text.
 */
package com.wiyun.game;

/**
 * The account is unbound from this device (type 3): the screen closes.
 */
final class UnbindDoneTask extends RequestDoneTask {
	UnbindDoneTask(UnbindAccount activity) {
		super(activity, activity.rootLayout, StringIds.unbindDone, true);
	}
}
