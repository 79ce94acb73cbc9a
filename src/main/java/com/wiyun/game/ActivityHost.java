/*
 * Implementations decide how pages open; callers pass the target class and an intent, and use back
 * and popToRoot to move back through the opened pages.
 */
package com.wiyun.game;

import android.content.Intent;

/**
 * Where the SDK's pages open (GameSession.navigator): HomeV3 pushes them into its current tab,
 * other hosts start them as Activities.
 */
public interface ActivityHost {
	void open(Class cls, Intent intent);

	/**
	 * Starts the intent for a result that goes to the provider's onActivityResult.
	 */
	void openForResult(ActivityProvider provider, Intent intent, int requestCode);

	/**
	 * Closes the page in front.
	 */
	void back();

	void popToRoot();
}
