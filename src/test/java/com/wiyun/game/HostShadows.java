/*
 * Robolectric shadows, loaded through robolectric.properties, that let HomeV3's embedded pages and
 * its text ticker run here as they would on a device: one answers the platform's sandbox-activity
 * check and the other keeps the platform's ViewAnimator code.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Where Robolectric's Android differs from a device in what the SDK's screens use (listed in
 * robolectric.properties, so tests and Start share them).
 */
public final class HostShadows {
	/**
	 * Robolectric's ActivityThread has no system context, which the platform's check for
	 * SDK-sandbox activities reads when a LocalActivityManager (HomeV3's tab pages) starts a
	 * child: on this host no activity is a sandbox one.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Answering false for every intent sends each child start down the ordinary activity
			// path.
			return false;
		}
	}

	/**
	 * Robolectric's own ViewAnimator shadow keeps the shown child apart from the field that
	 * ViewSwitcher.getNextView reads, so a TextSwitcher (the home's ticker) writes into the line
	 * it shows; this one leaves the platform's code in place.
	 */
	@Implements(ViewAnimator.class)
	public static class PlainViewAnimator extends ShadowViewGroup {
	}
}
