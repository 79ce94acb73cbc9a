/*
 * Holds process-wide static SDK state and drives the login. setContext must come first, because
 * most methods read the stored context. enterActivity and exitActivity count live screens: the
 * first starts the event dispatcher with LoginFilter, and reaching zero closes idle HTTP
 * connections. LoginFilter sees every reply. A login session (7) sets the user and session key and
 * asks for the profile; the own profile (15) replaces the user and completes a pending login. Both
 * broadcast the outcome. navigator switches between the plain host, which starts Activities from
 * the one in front, and the home.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.EventFilter;
import com.wiyun.game.event.Response;
import com.wiyun.game.model.AppDetail;
import com.wiyun.game.model.LoginSession;
import com.wiyun.game.model.UserInfo;
import com.wiyun.game.support.StatsClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's state for the running game: its Context, the current user and login, the page host,
 * the screens' window settings and the scores being submitted.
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

	/**
	 * Where pages open: the home while one shows, else the plain host that starts Activities.
	 */
	public static ActivityHost navigator;

	/**
	 * True while no HomeV3 shows, so pages run as Activities of their own.
	 */
	public static boolean customHome = true;

	/**
	 * The tab of the older Home that pages open in.
	 */
	public static TabKey currentTab;

	/**
	 * When the current user's profile (type 15) last arrived, in ms.
	 */
	public static long lastProfileRefreshTime;

	/**
	 * Set only by LoginFilter and restoreState.
	 */
	static boolean loggedIn;
	/**
	 * True from onLoginStarted until the login succeeds, fails or a switch is cancelled.
	 */
	static boolean loggingIn;
	/**
	 * Session key from the last login reply; saved and restored together with the user.
	 */
	static String sessionKey;

	/**
	 * Used whenever no home hosts the pages: each page is started as an Activity of its own.
	 */
	private static final ActivityHost PLAIN_HOST = new ActivityHost() {
		public void open(Class cls, Intent intent) {
			// Starts from the Activity in front when ActivityTracker knows one, otherwise from the
			// stored context.
			Context from = topActivity != null ? topActivity : context;
			// A null intent is allowed. Otherwise the caller's own intent is changed in place by
			// setClass and the flag.
			Intent launch = intent == null ? new Intent() : intent;
			launch.setClass(from, cls);
			// Android requires NEW_TASK to start an Activity from a context that is not an
			// Activity.
			if (!(from instanceof Activity)) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			from.startActivity(launch);
		}

		public void openForResult(ActivityProvider provider, Intent intent, int requestCode) {
			// Goes through the provider's Activity, because a result is delivered only to an
			// Activity.
			provider.getActivity().startActivityForResult(intent, requestCode);
		}

		public void back() {
			// With no known Activity in front, back does nothing.
			if (topActivity != null) {
				topActivity.finish();
			}
		}

		public void popToRoot() {
			// Pages started as Activities have no stack of the host's to pop.
		}
	};

	/**
	 * Set by setContext and null until then.
	 */
	private static Context context;
	/**
	 * The last resumed Activity, kept by ActivityTracker; null once that Activity is destroyed.
	 */
	private static Activity topActivity;
	/**
	 * The Application the tracker is registered on, so each Application gets exactly one tracker.
	 */
	private static Context trackedApp;
	/**
	 * Starts as an empty user; replaced by a login, a profile reply or restoreState.
	 */
	static UserInfo currentUser = new UserInfo();
	/**
	 * Number of live SDK screens, kept by enterActivity and exitActivity.
	 */
	private static int liveScreens;
	private static boolean started;

	static {
		// Pages start as plain Activities until a home takes over navigator.
		navigator = PLAIN_HOST;
	}

	/**
	 * The game hands its Context here before it opens an SDK screen.
	 */
	public static void setContext(Context context) {
		// The lifecycle callbacks go on the Application, which outlives any single screen.
		Context app = context.getApplicationContext();
		// A later call with any context of the same Application only updates the stored context.
		if (app != trackedApp && app instanceof Application) {
			((Application) app).registerActivityLifecycleCallbacks(new ActivityTracker());
			trackedApp = app;
		}
		// The given context itself is kept, not its application, so it may be an Activity.
		GameSession.context = context;
	}

	public static Context getContext() {
		return context;
	}

	public static String getString(int resId) {
		// Throws a NullPointerException if setContext was never called.
		return context.getString(resId);
	}

	public static UserInfo getCurrentUser() {
		return currentUser;
	}

	public static String getUserId() {
		return currentUser.getUserId();
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static boolean isLoggingIn() {
		return loggingIn;
	}

	/**
	 * Starts the event dispatcher and the session's own filter once; they run for the life of the
	 * process.
	 */
	static synchronized void start() {
		// The flag stops a second call from adding the filter again or restarting the dispatcher.
		if (!started) {
			started = true;
			// The filter is added before start, so the very first replies already pass through it.
			EventDispatcher.getInstance().addFilter(new LoginFilter());
			EventDispatcher.getInstance().start();
		}
	}

	/**
	 * Counts the SDK screens that are alive; the first one starts the session. A screen that
	 * closes right after opening the next one leaves the session running.
	 */
	public static synchronized void enterActivity() {
		start();
		liveScreens++;
	}

	/**
	 * With no SDK screen left, the server connections kept open for the next request are closed.
	 */
	public static synchronized void exitActivity() {
		// The count is decremented first. At zero, idle connections are closed with no idle time
		// allowed, so all of them go.
		if (--liveScreens == 0) {
			ApiRequests.getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * HomeV3 (or Home) shows: pages open inside it from now on.
	 */
	public static void onHomeCreated() {
		enterActivity();
		customHome = false;
	}

	public static void onHomeDestroyed() {
		customHome = true;
		// Only a HomeV3 host is replaced; any other host set since stays.
		if (navigator instanceof HomeV3) {
			navigator = PLAIN_HOST;
		}
		exitActivity();
	}

	/**
	 * A host Activity (SendChallenge) is about to go: pages open as Activities again.
	 */
	public static void onHostDestroying() {
		// Reset unconditionally, whatever host was set.
		navigator = PLAIN_HOST;
	}

	/**
	 * After a switch the profile of the new user is fetched again.
	 */
	public static void onAccountSwitched() {
		// Zero marks the profile as never fetched.
		lastProfileRefreshTime = 0;
	}

	/**
	 * The user closed the account list without choosing: the login ends without a user.
	 */
	public static void onSwitchCancelled() {
		// Same outcome as a failed login in LoginFilter: the flag is cleared and LOGIN_FAILED is
		// broadcast.
		loggingIn = false;
		context.sendBroadcast(new Intent("com.wiyun.game.LOGIN_FAILED"));
	}

	/**
	 * The sharing settings may have changed: the next visit of the own profile refreshes it.
	 */
	public static void onGetMostOutDone() {
		lastProfileRefreshTime = 0;
	}

	/**
	 * Titles an app's pages in the home's ticker while its dashboard shows.
	 */
	public static void setAppName(String appName) {
		// Both HomeV3 and Home get the title, and resetAppName pops from both, so calls must come
		// in pairs.
		HomeV3.pushTitle(appName);
		Home.pushTitle(appName);
	}

	public static void resetAppName() {
		HomeV3.popTitle();
		Home.popTitle();
	}

	public static void saveState(Bundle outState) {
		// Stored under "wy_" keys together with the login flag and session key, so a recreated
		// process can carry on with the same login.
		outState.putParcelable("wy_user", currentUser);
		outState.putBoolean("wy_logged_in", loggedIn);
		outState.putString("wy_session_key", sessionKey);
	}

	public static void restoreState(Bundle savedState) {
		UserInfo user = savedState.getParcelable("wy_user");
		// A bundle without a saved user restores nothing, so it leaves the current state
		// untouched.
		if (user != null) {
			currentUser = user;
			loggedIn = savedState.getBoolean("wy_logged_in");
			sessionKey = savedState.getString("wy_session_key");
		}
	}

	/**
	 * This game as an app of the server's catalogue: its id is the setting wiyun_app_id.
	 */
	public static AppDetail getCurrentApp() {
		try {
			// Built as JSON so that AppDetail.fromJson reads it like a server reply. The name is
			// the app's label from the package manager.
			return AppDetail.fromJson(new JSONObject().put("app_id", context.getString(R.string.wiyun_app_id))
					.put("app_name", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()));
		} catch (JSONException e) {
			// The keys are literals and the values strings. If put ever throws, the error surfaces
			// as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static String getAdAppId() {
		return context.getString(R.string.wiyun_ad_app_id);
	}

	public static boolean isAdTestMode() {
		return context.getResources().getBoolean(R.bool.wiyun_ad_test_mode);
	}

	public static int getAdBackgroundColor() {
		return context.getResources().getColor(R.color.wiyun_ad_background);
	}

	public static int getAdForegroundColor() {
		return context.getResources().getColor(R.color.wiyun_ad_foreground);
	}

	public static boolean isEmulator() {
		// Matches stock emulator and Robolectric fingerprints, or the "sdk" product.
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("robolectric")
				|| "sdk".equals(Build.PRODUCT);
	}

	/**
	 * Where downloaded images are stored, ending with a separator.
	 */
	public static String getPackageDownloadDir() {
		// Created on every call if it is missing. The path ends with the separator, so callers
		// append a file name directly, as in dir + "bscr_" + key.
		File dir = new File(context.getCacheDir(), "wiyun");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}

	/**
	 * Deletes the downloaded full-size screenshots, which are large and seldom seen twice.
	 */
	public static void releaseImages() {
		// listFiles returns null when the folder cannot be listed; nothing is deleted then.
		File[] files = new File(getPackageDownloadDir()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith("bscr_")) {
					file.delete();
				}
			}
		}
	}

	public static String formatScore(int score) {
		// Groups thousands for the default locale, for example 1234567 becomes "1,234,567" in
		// English.
		return String.format("%,d", score);
	}

	/**
	 * Location is used while the user shares it and the device has a fix.
	 */
	public static boolean isLocationEnabled() {
		// Reads only the user's sharing setting; no permission or device location is checked here.
		return currentUser.isShareLocation();
	}

	public static boolean isLocationReady() {
		return getLocation() != null;
	}

	/**
	 * getLatitude and getLongitude assume this holds: with no location they throw a
	 * NullPointerException.
	 */
	public static boolean hasLocation() {
		return isLocationEnabled() && isLocationReady();
	}

	public static double getLatitude() {
		return getLocation().getLatitude();
	}

	public static double getLongitude() {
		return getLocation().getLongitude();
	}

	private static Location getLocation() {
		// Without the coarse location permission, no location is read and the result is null.
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers are asked, and the newest of their last known locations wins.
		// Example: network at time 100 and gps at 90 gives network.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		// Null when no provider has a last known location.
		return best;
	}

	/**
	 * Marks a login in progress: a switch (type 7), or the own profile fetched while logged out.
	 */
	static void onLoginStarted() {
		loggingIn = true;
	}

	/**
	 * Keeps the session in step with the replies: a login session (type 7) logs the user in and
	 * fetches the profile, the own profile (type 15) refreshes the user and completes a login.
	 */
	private static final class LoginFilter implements EventFilter {
		public void filter(Response response) {
			switch (response.requestType) {
			case 7:
				if (response.failed) {
					loginFailed();
				} else {
					LoginSession session = (LoginSession) response.data;
					// A new user is built from the session, so profile fields of an earlier user
					// do not carry over.
					UserInfo user = new UserInfo();
					user.setUserId(session.getUserId());
					user.setUsername(session.getUsername());
					user.setPoint(session.getPoint());
					user.setAvatar(session.getAvatar());
					currentUser = user;
					sessionKey = session.getSessionKey();
					loggedIn = true;
					loggingIn = false;
					// LOGGED_IN is broadcast as soon as the session is in, before the profile
					// arrives.
					context.sendBroadcast(new Intent("com.wiyun.game.LOGGED_IN"));
					StatsClient.startReport(context, context.getString(R.string.wiyun_stats_token));
					// The profile reply then passes case 15 and replaces this partial user.
					ApiRequests.refreshUser(user.getUserId());
				}
				break;
			case 15:
				// Only the current user's own profile counts: the reply's user_id header must
				// equal getUserId, so other players' profiles pass by.
				if (TextUtils.equals(response.getHeader("user_id"), getUserId())) {
					if (response.failed) {
						// A failed profile ends the login only while one is pending; a failed
						// refresh while logged in changes nothing.
						if (loggingIn) {
							loginFailed();
						}
					} else {
						// The profile carries no login name and email: they stay from the old user.
						UserInfo user = (UserInfo) response.data;
						user.setSignature(currentUser.getSignature());
						user.setBio(currentUser.getBio());
						// The reply's user replaces the current one wholesale; only the signature
						// and bio are copied over from before.
						currentUser = user;
						// Time of this refresh in ms since the epoch, which onAccountSwitched and
						// onGetMostOutDone reset to zero.
						lastProfileRefreshTime = System.currentTimeMillis();
						// This reply completes the login when the user was not yet logged in, as
						// when the own profile is fetched after onLoginStarted.
						if (!loggedIn) {
							loggedIn = true;
							loggingIn = false;
							context.sendBroadcast(new Intent("com.wiyun.game.LOGGED_IN"));
							StatsClient.startReport(context, context.getString(R.string.wiyun_stats_token));
						}
					}
				}
				break;
			}
		}

		/**
		 * Shared by both login paths: clears loggingIn and broadcasts LOGIN_FAILED.
		 */
		private void loginFailed() {
			loggingIn = false;
			context.sendBroadcast(new Intent("com.wiyun.game.LOGIN_FAILED"));
		}
	}

	/**
	 * Follows the Activity in front, which the plain host starts pages from and closes on back.
	 */
	private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
		public void onActivityResumed(Activity activity) {
			// The last resumed Activity is taken to be the one in front.
			topActivity = activity;
		}

		public void onActivityDestroyed(Activity activity) {
			// Cleared only when the destroyed Activity is still the one in front, so a late
			// destroy of an older screen does not drop the current one.
			if (topActivity == activity) {
				topActivity = null;
			}
		}

		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
