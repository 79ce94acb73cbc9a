/*
 * Keeps one Handler for the main looper, created lazily and shared across the SDK.
 */
package com.wiyun.game;

import android.os.Handler;
import android.os.Looper;

/**
 * The SDK's Handler on the main thread, for work that background threads hand to the UI.
 */
public final class GameCore {
	private static Handler handler;

	public static synchronized Handler getHandler() {
		// Synchronized, so two threads never both create one. The cached handler is replaced if it
		// is not bound to the main looper.
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
