package com.wiyun.game;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's state for the running game: its Context, the current user, the screens' window
 * settings and the scores being submitted.
 */
public final class GameSession {
	/**
	 * The orientation and full-screen flag that the SDK's screens take.
	 */
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	public static boolean fullScreen;

	/**
	 * Scores handed to the server by SubmitScore.
	 */
	public static final List pendingScores = new ArrayList();

	private static Context context;
	private static UserInfo currentUser = new UserInfo();
	private static int liveScreens;
	private static boolean started;

	public static void setContext(Context context) {
		GameSession.context = context;
	}

	public static Context getContext() {
		return context;
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}

	public static UserInfo getCurrentUser() {
		return currentUser;
	}

	public static String getUserId() {
		return currentUser.getUserId();
	}

	/**
	 * Starts the event dispatcher once; it then runs for the life of the process.
	 */
	public static synchronized void start() {
		if (!started) {
			started = true;
			EventDispatcher.getInstance().start();
		}
	}

	/**
	 * Counts the SDK screens that are alive; the first one starts the session.
	 */
	public static synchronized void enterActivity() {
		start();
		liveScreens++;
	}

	public static synchronized void exitActivity() {
		liveScreens--;
	}
}
