/*
 * Plain holder of the page, the intent and the request code for one result.
 */
package com.wiyun.game;

import android.content.Intent;

/**
 * The one activity result HomeV3 waits for on behalf of a page.
 */
final class PendingResult {
	ActivityProvider holder;
	Intent intent;
	int requestCode;
}
