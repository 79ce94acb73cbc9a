/*
 * Fetches one banner ad for an AdView and reports clicks on it. fetchAd takes the reply JSON from
 * one of three places: the built-in test reply, the cached copy of the last reply (reused right
 * after a rotation), or an HTTP GET to the ad server. It then checks the fields and builds an
 * AdInfo. Finally it loads the ad's image, or a background image, first from the cache directory
 * and then over the network. Each call builds its own HTTP client and shuts it down in a finally
 * block. The static orientationCache holds each slot's last seen orientation across calls.
 */
package com.wiyun.game.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wiyun.game.util.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;
import org.json.JSONTokener;

final class AdFetcher {

	/**
	 * Used as both the connect timeout and the socket read timeout, so one stalled request can
	 * take about 10 s per phase.
	 */
	private static int timeoutMillis = 10000;

	/**
	 * Returns a filled AdInfo, or null when there is no usable reply or the reply fails
	 * validation. Every Throwable inside is caught and logged, so network, parse and decode errors
	 * all end in a null or image-less result rather than an exception, apart from what the
	 * permission and size checks hand to DeviceInfo.logAndThrow.
	 */
	static AdInfo fetchAd(Context context, AdView adView) {
		String testResponse = null;

		// A non-null testResponse later stands in for the server reply, so test mode never sends
		// the ad request itself.
		if (adView.isTestMode()) {
			switch (adView.getSizeType()) {
			case 2: // banner
				testResponse = "{\"p\":\"1111111111\",\"q\":\"5555555555\",\"ra\":\"23423423424\",\"t\":\"当前为测试模式, 点击该条广告将打开百度首页\",\"tc\":\"#ff000000\",\"bc\":\"#debb1de3\",\"c\":\"http://www.baidu.com\",\"m\":\"text/html\",\"a\":\"2\",\"i\":\"http://mm.admob.com/static/android/tiles/8.png\",\"z\":\"http://www.baidu.com\"}"; //$NON-NLS-1$
				break;
			// Any size type other than 2 leaves testResponse null and is handed to
			// DeviceInfo.logAndThrow.
			default:
				DeviceInfo
						.logAndThrow("We only support banner ad in WiGame client"); //$NON-NLS-1$
			}
		}

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			DeviceInfo
					.logAndThrow("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />"); //$NON-NLS-1$
		}

		// A fresh client per call keeps no connections between calls; the finally block at the end
		// shuts down its connection manager.
		DefaultHttpClient httpClient = createHttpClient();

		AdInfo ret = null;

		try {
			try {
				// One fixed file name in the app cache directory holds the most recent raw reply,
				// whichever slot asked for it.
				File cachedJsonFile = new File(context.getCacheDir(),
						"wiyun_last_ad_json"); //$NON-NLS-1$
				byte[] buf;
				String respStr = testResponse;
				// orientationCache maps the slot's app id to the orientation seen on that slot's
				// previous call; -1 marks a slot that has not been seen yet.
				Integer orientation = (Integer) orientationCache.get(adView.getAppId());
				if (orientation == null) {
					orientation = -1;
				}
				int currentOrientation = context.getResources()
						.getConfiguration().orientation;
				// after an orientation change, reuse the last cached ad
				if (orientation != -1 && orientation != currentOrientation) {
					if (cachedJsonFile.exists()) {
						buf = readFile(cachedJsonFile);
						if (buf != null) {
							respStr = bytesToString(buf);
							// An empty cache file is treated like a missing one, so respStr falls
							// back to the test reply or to null, and a new request is made.
							if (TextUtils.isEmpty(respStr)) {
								respStr = testResponse;
							}
						}
					}
					// Both branches store the current orientation, so only the first call after a
					// rotation reuses the cache. Example: stored 1, now 2, so the cache is reused
					// and 2 is stored; the next call sees 2 == 2 and fetches again.
					orientationCache.put(adView.getAppId(), currentOrientation);
				} else {
					orientationCache.put(adView.getAppId(), currentOrientation);
				}

				// Reached with an empty respStr only outside test mode and when no cached reply
				// was reused.
				if (TextUtils.isEmpty(respStr)) {
					String baseUrl = com.wiyun.game.GameSession.getString(com.wiyun.game.StringIds.serverUrl) + "adv/d/"; //$NON-NLS-1$
					StringBuilder sb = new StringBuilder(baseUrl);
					// the nonce param is the timestamp
					sb.append('?').append("t").append("=") //$NON-NLS-1$ //$NON-NLS-2$
							.append(System.currentTimeMillis());

					// appendEncodedParam drops any parameter whose value is null or empty, so the
					// server may get fewer keys than listed here.
					appendEncodedParam(sb, "r", adView.getAppId()); //$NON-NLS-1$

					appendEncodedParam(sb, "s", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$

					DisplayMetrics metrics = context.getResources()
							.getDisplayMetrics();
					appendParam(sb, "h", metrics.heightPixels); // Height (pixels). //$NON-NLS-1$
					appendParam(sb, "w", metrics.widthPixels); // Width (pixels). //$NON-NLS-1$

					appendEncodedParam(sb, "o", //$NON-NLS-1$
							com.wiyun.game.GameSession.isEmulator() ? "Android Emulator" : "Android"); // OS //$NON-NLS-1$ //$NON-NLS-2$
					appendEncodedParam(sb, "v", Build.VERSION.RELEASE); // OS version. //$NON-NLS-1$
					appendEncodedParam(sb, "b", Build.BRAND); // Brand. //$NON-NLS-1$
					appendEncodedParam(sb, "m", Build.MODEL); // Model. //$NON-NLS-1$

					appendEncodedParam(sb, "u", //$NON-NLS-1$
							com.wiyun.game.GameSession.getUserId());
					String networkType = String.valueOf(DeviceInfo.getNetworkType(context));
					appendEncodedParam(sb, "n", networkType); // Network. //$NON-NLS-1$
					appendParam(sb, "f", 0); //$NON-NLS-1$

					appendEncodedParam(sb, "l", Locale.getDefault().getLanguage()); // Language code. //$NON-NLS-1$
					appendEncodedParam(sb, "c", DeviceInfo.getOperatorCode(context)); //$NON-NLS-1$

					appendEncodedParam(sb, "mm", adView.getContentType());

					if (!TextUtils.isEmpty(adView.getTarget())) {
						appendEncodedParam(sb, "k", adView.getTarget());
					}

					HttpGet httpGet = new HttpGet(sb.toString());
					httpGet.setHeader("User-Agent", DeviceInfo.getUserAgent());

					// An I/O failure here throws into the outer catch, which logs it and returns
					// null.
					HttpResponse response = httpClient.execute(httpGet);

					int statusCode = response.getStatusLine().getStatusCode();
					// Any status below 300 counts as success. Otherwise respStr stays null, so the
					// failure check below returns null.
					if (statusCode < 300) {
						respStr = readEntityToString(response.getEntity());
					} else {
						Log.w("WiYun", //$NON-NLS-1$
								"Failed to get ad, statusCode: " + statusCode); //$NON-NLS-1$
					}

					// The reply is cached only when it was read, so a failed read (null) leaves
					// the previous cached reply in place for the next rotation.
					if (respStr != null) {
						saveStringToFile(cachedJsonFile, respStr);
					}
				}

				if (TextUtils.isEmpty(respStr)) {
					Log.w("WiYun", "Failed to get ad"); //$NON-NLS-1$
					return ret;
				}

				// A malformed reply throws JSONException from this constructor, and the outer
				// catch turns it into a null result.
				JSONObject jsObj = new SafeJsonObject(new JSONTokener(respStr));
				String publisherId = jsObj.optString("p"); //$NON-NLS-1$
				String siteId = jsObj.optString("q"); //$NON-NLS-1$
				int adType = jsObj.optInt("a"); //$NON-NLS-1$
				String mimeType = jsObj.optString("m"); //$NON-NLS-1$
				String clickUrl = jsObj.optString("z"); //$NON-NLS-1$
				String referralId = jsObj.optString("ra"); //$NON-NLS-1$
				String clickTarget = jsObj.optString("c"); //$NON-NLS-1$
				if (TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(siteId)
						|| TextUtils.isEmpty(clickUrl)
						|| TextUtils.isEmpty(referralId)
						|| TextUtils.isEmpty(clickTarget) || adType != 2
						|| "application/x-search".equals(mimeType) //$NON-NLS-1$
						|| ("application/x-map".equals(mimeType) //$NON-NLS-1$
								&& !clickTarget.startsWith("addr://") //$NON-NLS-1$
								&& !clickTarget.startsWith("http://") //$NON-NLS-1$
								&& !clickTarget.startsWith("loc://"))) { //$NON-NLS-1$
					return ret;
				}

				ret = new AdInfo();
				ret.publisherId = publisherId;
				ret.siteId = siteId;
				ret.adType = adType;
				ret.imageUrl = jsObj.optString("i"); //$NON-NLS-1$
				ret.text = jsObj.optString("t"); //$NON-NLS-1$
				ret.shortText = jsObj.optString("st"); //$NON-NLS-1$
				ret.subtitle = jsObj.optString("sh"); //$NON-NLS-1$
				ret.clickUrl = clickUrl;
				ret.clickTarget = clickTarget;
				ret.backgroundImageUrl = jsObj.optString("b"); //$NON-NLS-1$
				ret.height = jsObj.optInt("h"); //$NON-NLS-1$
				ret.width = jsObj.optInt("w"); //$NON-NLS-1$
				ret.referralId = referralId;
				ret.mimeType = mimeType;

				String bgColorStr = jsObj.optString("bc"); //$NON-NLS-1$
				if (!TextUtils.isEmpty(bgColorStr)) {
					// Colors arrive as "#AARRGGBB". Parsing as a long and then casting keeps
					// values with a high alpha byte: "#ff000000" gives 0xff000000L = 4278190080,
					// which casts to the int -16777216. Integer.parseInt would reject that value.
					ret.backgroundColor = (int) Long.parseLong(
							bgColorStr.substring(1), 16);
				}

				String fgColorStr = jsObj.optString("tc"); //$NON-NLS-1$
				if (!TextUtils.isEmpty(fgColorStr)) {
					ret.textColor = (int) Long
							.parseLong(fgColorStr.substring(1), 16);
				}
				// The server's ts is raised to at least 13, the same default AdInfo uses: "ts":10
				// gives 13.0, "ts":16 gives 16.0, and a missing ts (0) gives 13.0.
				ret.textSize = Math.max(jsObj.optInt("ts"), 13.0F); //$NON-NLS-1$
				ret.adSlotId = adView.getAppId();

				// In test mode the app's own "icon" drawable serves as the image, and the method
				// returns before any image download. If no such resource exists, the ad has no
				// bitmap.
				if (adView.isTestMode()) {
					Resources res = context.getResources();
					int id = res.getIdentifier("icon", "drawable", //$NON-NLS-1$ //$NON-NLS-2$
							context.getPackageName());
					if (id != 0) {
						ret.imageBitmap = BitmapFactory.decodeResource(res, id);
					}
					return ret;
				}

				// no image url: the ad is only usable with a background bitmap
				if (TextUtils.isEmpty(ret.imageUrl)) {
					if (!TextUtils.isEmpty(ret.backgroundImageUrl)) {
						// load from cache first
						buf = readFile(new File(context.getCacheDir(), Md5Util
								.hexDigest(Md5Util.digest(ret.backgroundImageUrl))));
						// Cached images are stored under the MD5 hex digest of their URL, so the
						// same URL always maps to the same cache file.
						if (buf != null)
							ret.backgroundBitmap = BitmapFactory.decodeByteArray(buf,
									0, buf.length);
						// A missing file or bytes that fail to decode both lead to a fresh
						// download.
						if (ret.backgroundBitmap == null) {
							// no cached data, load from url
							HttpGet get = new HttpGet(encodeUrl(ret.backgroundImageUrl));
							HttpResponse response = httpClient.execute(get);
							if (response.getStatusLine().getStatusCode() < 300) {
								buf = readResponseBody(response);
								ret.backgroundBitmap = BitmapFactory.decodeByteArray(
										buf, 0, buf.length);
								if (ret.backgroundBitmap != null) {
									// cache it
									writeFile(
											new File(context.getCacheDir(), Md5Util
													.hexDigest(Md5Util.digest(ret.backgroundImageUrl))),
											buf);
								}
							}
						}
						// With a background bitmap the ad becomes image-only: the image URL and
						// the text are cleared, so the later image-loading step is skipped by this
						// return.
						if (ret.backgroundBitmap != null) {
							ret.imageBitmap = null;
							ret.imageUrl = null;
							ret.text = null;
							return ret;
						}
					}
					// An ad with neither an image URL nor a loadable background image is
					// discarded.
					ret = null;
					return ret;
				}
			} catch (Throwable e) {
				// The finally block still runs after this return, so the client is shut down and a
				// second "Failed to get ad" line is logged.
				ret = null;
				Log.w("WiYun", "Failed to get ad"); //$NON-NLS-1$
				return ret;
			}

			// load image bitmap
			try {
				// load from cache first
				byte[] buf = readFile(new File(context.getCacheDir(), Md5Util
						.hexDigest(Md5Util.digest(ret.imageUrl))));
				// Only reached with a non-empty imageUrl, because every empty-URL path above
				// returns.
				if (buf != null)
					ret.imageBitmap = BitmapFactory.decodeByteArray(buf, 0,
							buf.length);
				// A missing or undecodable cache file leads to a download. The bytes are cached
				// only when they decode, so a broken download is not written to disk.
				if (ret.imageBitmap == null) {
					// no cached data, load from url
					HttpGet get = new HttpGet(encodeUrl(ret.imageUrl));
					HttpResponse response = httpClient.execute(get);
					if (response.getStatusLine().getStatusCode() < 300) {
						buf = readResponseBody(response);
						ret.imageBitmap = BitmapFactory.decodeByteArray(buf, 0,
								buf.length);
						if (ret.imageBitmap != null) {
							// cache it
							writeFile(
									new File(context.getCacheDir(), Md5Util
											.hexDigest(Md5Util.digest(ret.imageUrl))),
									buf);
						}
					}
				}
			} catch (Throwable e) {
				// Image failure does not drop the ad: ret is still returned, with imageBitmap
				// possibly null.
				Log.w("WiYun", "Failed to get ad"); //$NON-NLS-1$
			}
		} finally {
			// Runs on every exit, including the early returns inside the try blocks.
			httpClient.getConnectionManager().shutdown();
			if (ret == null)
				Log.w("WiYun", "Failed to get ad"); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * Escapes only space, [, ] and |, because HttpGet's string constructor parses the URL as a URI
	 * and these characters would make it fail. All other characters are passed through unchanged.
	 */
	private static String encodeUrl(String url) {
		return url.replace(" ", "%20") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("[", "%5B") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("]", "%5D") //$NON-NLS-1$ //$NON-NLS-2$
				.replace("|", "%7C"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// read the InputStream and put the bytes into a String.
	private static String readEntityToString(HttpEntity entity) {
		String data = ""; //$NON-NLS-1$
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] bytes = new byte[2048];
			int readCount = 0;
			InputStream in = entity.getContent();
			// The first pass writes 0 bytes. Each later pass writes the chunk read in the pass
			// before, so the final -1 is never written.
			do {
				output.write(bytes, 0, readCount);
				readCount = in.read(bytes);
			} while (readCount != -1);
			data = bytesToString(output.toByteArray());
		} catch (Exception e) {
			// A failed read is no reply, so it is not saved over the cached ad.
			data = null;
		}
		return data;
	}

	private static String bytesToString(byte[] bytes) {
		// A null array becomes an empty string, which callers treat as "no reply".
		return bytes == null ? "" : bytesToString(bytes, bytes.length); //$NON-NLS-1$
	}

	private static String bytesToString(byte[] bytes, int length) {
		String data = ""; //$NON-NLS-1$
		try {
			// UTF-8 is always available, so the empty-string fallback in the catch does not come
			// into play in practice.
			data = bytes == null ? "" : new String(bytes, 0, length, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
		}
		return data;
	}

	private static DefaultHttpClient createHttpClient() {
		// HttpClient Infrastructure
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		PlainSocketFactory sf = PlainSocketFactory.getSocketFactory();
		// Only the http scheme is registered, so the client can reach only plain http URLs.
		Scheme http = new Scheme("http", sf, 80); //$NON-NLS-1$
		schemeRegistry.register(http);

		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8"); //$NON-NLS-1$
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
		HttpConnectionParams.setSoTimeout(params, timeoutMillis);

		ClientConnectionManager manager = new ThreadSafeClientConnManager(
				params, schemeRegistry);
		DefaultHttpClient ret = new DefaultHttpClient(manager, params);
		// On a non-Wi-Fi connection where AdSessionTracker asks for a proxy, its host becomes the
		// default route for every request made by this client. A null host leaves connections
		// direct.
		if (!com.wiyun.game.support.AdSessionTracker.isWifi()
				&& com.wiyun.game.support.AdSessionTracker.needsProxy()) {
			HttpHost proxy = com.wiyun.game.support.AdSessionTracker
					.getProxyHost();
			if (proxy != null) {
				ret.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxy);
			}
		}
		return ret;
	}

	/**
	 * Sends one fire-and-forget GET built from the ad's click URL. The reply is not read, and
	 * failures are only logged.
	 */
	static void recordClick(Context context, AdInfo ad) {
		if (ad == null || TextUtils.isEmpty(ad.clickUrl))
			return;

		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
			DeviceInfo
					.logAndThrow("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />"); //$NON-NLS-1$
		}

		DefaultHttpClient httpClient = createHttpClient();
		try {
			StringBuilder builder = new StringBuilder(ad.clickUrl);
			// The "?" assumes clickUrl has no query string of its own. adSlotId is appended
			// without encoding, while the later parameters are URL-encoded.
			builder.append('?').append("r").append("=") //$NON-NLS-1$ //$NON-NLS-2$
					.append(ad.adSlotId); //$NON-NLS-1$
			appendEncodedParam(builder, "p", ad.publisherId); //$NON-NLS-1$
			appendEncodedParam(builder, "q", ad.siteId); //$NON-NLS-1$
			appendEncodedParam(builder, "ra", ad.referralId); //$NON-NLS-1$

			// The response is ignored; only the request's arrival at the server matters.
			httpClient.execute(new HttpGet(builder.toString()));
		} catch (Exception e) {
			Log.w("WiYun", "Failed to record ad click", e); //$NON-NLS-1$//$NON-NLS-2$
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Both append helpers start with "&", so the URL must already hold a "?name=value" pair, as
	 * both callers write first.
	 */
	private static void appendParam(StringBuilder sb, String name, int value) {
		sb.append("&").append(name).append("=").append(value); //$NON-NLS-1$//$NON-NLS-2$
	}

	private static void appendEncodedParam(StringBuilder sb, String name,
			String value) throws UnsupportedEncodingException {
		// Null or empty values leave the parameter out entirely. Others are form-encoded, so
		// "Android Emulator" becomes "Android+Emulator".
		if (value != null && value.length() > 0) {
			sb.append("&").append(name).append("=") //$NON-NLS-1$ //$NON-NLS-2$
					.append(URLEncoder.encode(value, "UTF-8")); //$NON-NLS-1$
		}
	}

	/**
	 * Static and raw-typed: the keys are app id strings and the values are Integer orientations.
	 * It lives as long as the class and is read and written only by fetchAd.
	 */
	private static final Map orientationCache = new HashMap();

	/**
	 * Encodes the text as UTF-8 and hands it to writeFile.
	 */
	private static boolean saveStringToFile(File file, String data) {
		try {
			writeFile(file, data.getBytes("utf-8")); //$NON-NLS-1$
			return true;
		} catch (UnsupportedEncodingException e) {
		}
		return false;
	}

	/**
	 * Creates missing parent directories, then overwrites the file, because FileOutputStream
	 * truncates. Returns false only after an IOException, which it logs.
	 */
	private static boolean writeFile(File file, byte[] data) {
		FileOutputStream fout = null;
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fout = new FileOutputStream(file);
			fout.write(data);
			fout.flush();
		} catch (IOException e) {
			Log.w("WiYun", //$NON-NLS-1$
					"Failed to cache ad to file: " + file.getAbsolutePath()); //$NON-NLS-1$
			return false;
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	/**
	 * Returns null for a missing file, and also when readStream hits an error.
	 */
	private static byte[] readFile(File file) {
		byte[] data = null;
		FileInputStream fin = null;

		if (!file.exists()) {
			return null;
		}

		try {
			fin = new FileInputStream(file);
			data = readStream(fin);
		} catch (FileNotFoundException e) {
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	/**
	 * Returns the whole stream as bytes, or null when the stream is null or any read error occurs.
	 * The stream is always closed here.
	 */
	private static byte[] readStream(InputStream in) {
		// return data as a byte buffer
		byte[] data = null;
		if (in != null) {
			try {
				byte buf[] = new byte[1024];
				int bytesRead = 0;
				ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
				// Uses the same write-then-read loop as readEntityToString, so the initial 0-byte
				// write and the final -1 are never stored.
				do {
					bufferOutput.write(buf, 0, bytesRead);
					bytesRead = in.read(buf);
				} while (bytesRead != -1);
				data = bufferOutput.toByteArray();
				bufferOutput.flush();
				bufferOutput.close();
			} catch (Throwable t) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return data;
	}

	/**
	 * Returns null when the entity has no content stream or a read fails midway. An IOException
	 * from getContent itself goes to the caller.
	 */
	private static byte[] readResponseBody(HttpResponse response) throws IOException {
		int bytesRead = 0;
		byte buf[] = new byte[1024];
		byte[] finalBuf = null;
		InputStream is = response.getEntity().getContent();
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
			do {
				bufferOutput.write(buf, 0, bytesRead);
				bytesRead = is.read(buf);
			} while (bytesRead != -1);
			finalBuf = bufferOutput.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return finalBuf;
	}
}
