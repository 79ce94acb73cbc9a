/*
 * Lets a host start an Activity for a page and hand its result back.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;

/**
 * A page that starts another Activity for a result through its host.
 */
public interface ActivityProvider {
	Activity getActivity();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
