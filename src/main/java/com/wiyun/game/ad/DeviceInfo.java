/*
 * Gathers device facts for ad requests: a numeric network class, a browser-style user-agent string
 * and the mobile operator code. The user-agent and operator code are computed on first use and
 * cached in static fields.
 */
package com.wiyun.game.ad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

public final class DeviceInfo {

	private static String userAgent;

	/**
	 * Returns 4 for Wi-Fi, 2 for a slow or unknown mobile network, 3 for other
	 * mobile networks and 0 when no telephony service is available.
	 */
	public static int getNetworkType(Context context) {
		boolean isWiFiAvailable = false;

		// The Wi-Fi lookup needs ACCESS_WIFI_STATE, so without it the code goes straight to the
		// telephony check.
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				final WifiInfo connection = wifiManager.getConnectionInfo();
				// COMPLETED means the supplicant has finished associating, so a merely enabled
				// Wi-Fi radio does not count.
				isWiFiAvailable = (connection != null && connection
						.getSupplicantState() == SupplicantState.COMPLETED);
			}
		}

		if (isWiFiAvailable) {
			return 4;
		}

		final TelephonyManager mngr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (mngr == null) {
			return 0;
		}

		final int teleType = mngr.getNetworkType();
		if (teleType == TelephonyManager.NETWORK_TYPE_EDGE
				|| teleType == TelephonyManager.NETWORK_TYPE_GPRS
				|| teleType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			return 2;
		} else {
			return 3;
		}
	}

	/**
	 * Builds the string once; for release "2.2", locale en_US and device "generic" the inserted
	 * part is "2.2; en-us; generic".
	 */
	static String getUserAgent() {
		if (userAgent == null) {
			StringBuffer arg = new StringBuffer();
			String version = Build.VERSION.RELEASE;
			if (version.length() > 0) {
				arg.append(version);
			} else {
				// Default to "1.0".
				arg.append("1.0");
			}

			arg.append("; ");

			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			if (language != null) {
				arg.append(language.toLowerCase());
				String country = locale.getCountry();
				if (!TextUtils.isEmpty(country)) {
					arg.append("-");
					arg.append(country.toLowerCase());
				}
			} else {
				// Default to "en".
				arg.append("en");
			}

			String device = Build.DEVICE;
			if (device.length() > 0) {
				arg.append("; ");
				arg.append(device);
			}

			userAgent = String
					.format(
							"Mozilla/5.0 (Linux; U; Android %s) "
									+ "AppleWebKit/525.10+ (KHTML, like Gecko) "
									+ "Version/3.0.4 Mobile Safari/523.12.2",
							arg);
			Log.i("WiYun", "Phone's user-agent is:  " + userAgent);
		}

		return userAgent;
	}

	/**
	 * Logs the message before throwing, so it also appears in the log when a caller catches the
	 * exception.
	 */
	protected static void logAndThrow(String msg) {
		Log.e("WiYun", msg);
		throw new IllegalArgumentException(msg);
	}

	/**
	 * Empty means not yet computed; getOperatorCode fills it on first call.
	 */
	private static String operatorCode = "";

	public static String getOperatorCode(Context context) {
		if (TextUtils.isEmpty(operatorCode)) {
			Configuration config = context.getResources().getConfiguration();
			// Joins MCC and MNC as digits, e.g. MCC 310 and MNC 26 give "31026", MNC 260 "310260".
			operatorCode = String.valueOf(config.mcc * (config.mnc >= 100 ? 1000 : 100) + config.mnc);
		}
		// For MNC below 100 the factor 100 pads it to two digits: MCC 460 with MNC 0 gives
		// "46000".
		return operatorCode;
	}

}
