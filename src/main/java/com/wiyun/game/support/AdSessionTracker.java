/*
 * Keeps one shared tracker alive while any ad view is attached, counted by attach and detach under
 * the class lock. While the tracker lives, connected is a cached network state that
 * NetworkStateReceiver updates. Without a tracker, each question asks ConnectivityManager directly
 * through GameSession's context. Proxy decisions combine that state with the connection type and
 * the system proxy settings.
 */
package com.wiyun.game.support;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.wiyun.game.GameSession;

import org.apache.http.HttpHost;

/**
 * The network state for the ad and stats requests: while an ad view is on screen a
 * NetworkStateReceiver keeps the connected flag; the requests ask whether they go over Wi-Fi
 * or through the mobile network's proxy.
 */
public final class AdSessionTracker {
	private static AdSessionTracker session;
	/**
	 * The number of attached views. The first attach registers the receiver and the last detach
	 * unregisters it, each exactly once, because the count changes only under the class lock.
	 */
	private static int attachCount;

	private final Context context;
	private final NetworkStateReceiver receiver;

	/**
	 * Whether a network is connected; kept by the receiver.
	 */
	boolean connected;

	private AdSessionTracker(Context context) {
		this.context = context;
		receiver = new NetworkStateReceiver(this);
		NetworkInfo info = getActiveNetwork(context);
		// Seeds the flag from the current state so it is right before the receiver first reports.
		connected = info != null && info.isConnected();
	}

	/**
	 * An ad view came on screen: the first one starts following the network.
	 */
	public static synchronized void attach(Context context) {
		if (session == null) {
			// The application context lets the tracker outlive the activity that attached first.
			session = new AdSessionTracker(context.getApplicationContext());
			session.context.registerReceiver(session.receiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		attachCount++;
	}

	/**
	 * An ad view left the screen: the last one stops following the network.
	 */
	public static synchronized void detach() {
		// A detach with no session is ignored, and the count is reset to 0 on release, so it never
		// stays below zero.
		if (session == null) {
			return;
		}
		attachCount--;
		if (attachCount <= 0) {
			session.context.unregisterReceiver(session.receiver);
			session = null;
			attachCount = 0;
		}
	}

	/**
	 * True when the connected network is Wi-Fi, which needs no proxy.
	 */
	public static boolean isWifi() {
		NetworkInfo info = getActiveNetwork(getContext());
		// With no active network info this returns false, even while connected is still true.
		return isConnected() && info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True when a mobile network is connected and the system names a proxy for it.
	 */
	public static boolean needsProxy() {
		// Example: a mobile network with a system proxy host set gives true; Wi-Fi, or no host,
		// gives false.
		return isConnected() && !isWifi() && !TextUtils.isEmpty(Proxy.getDefaultHost());
	}

	/**
	 * The system's proxy, or null when it names none.
	 */
	public static HttpHost getProxyHost() {
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// The port is checked as well, so a host without a usable port gives null.
		if (TextUtils.isEmpty(host) || port <= 0) {
			return null;
		}
		return new HttpHost(host, port);
	}

	private static boolean isConnected() {
		// Only the read of the session holds the lock; the system query below runs without it.
		synchronized (AdSessionTracker.class) {
			if (session != null) {
				return session.connected;
			}
		}
		NetworkInfo info = getActiveNetwork(getContext());
		return info != null && info.isConnected();
	}

	private static synchronized Context getContext() {
		return session != null ? session.context : GameSession.getContext();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		// No context yet means no network info.
		if (context == null) {
			return null;
		}
		try {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			return manager == null ? null : manager.getActiveNetworkInfo();
		} catch (SecurityException e) {
			// Without ACCESS_NETWORK_STATE the network is taken as unknown.
			return null;
		}
	}
}
