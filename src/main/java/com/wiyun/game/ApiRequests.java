package com.wiyun.game;

import android.content.SharedPreferences;
import android.util.Base64;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResponseParser;
import com.wiyun.game.http.GzipHttpEntity;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The requests to the game server. Each one runs on its own thread and returns its id at once;
 * the reply is parsed into a Response with that id as timestamp and posted to the dispatcher.
 */
public final class ApiRequests {
	private static final int TIMEOUT_MS = 10000;

	private static long lastId;
	private static DefaultHttpClient httpClient;

	/**
	 * The users bound to this device, or a suggested name when there are none.
	 */
	public static long fetchUsers() {
		return send(4, "users/bound");
	}

	public static long createUser(String username) {
		return send(2, "users/create", "username", username);
	}

	public static long renameUser(String username) {
		return send(18, "users/rename", "username", username);
	}

	public static long submitScore(String leaderboardId, int score, byte[] data, String options, String meta) {
		return send(13, "scores/submit", "leaderboard_id", leaderboardId, "score", String.valueOf(score), "data",
				data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP), "options", options, "meta", meta);
	}

	private static synchronized long nextId() {
		return ++lastId;
	}

	/**
	 * @param args the request's arguments as name, value pairs; a null value is left out
	 */
	static long send(final int requestType, final String path, final String... args) {
		final long id = nextId();
		Thread thread = new Thread() {
			@Override
			public void run() {
				Response response = new Response();
				response.requestType = requestType;
				response.timestamp = id;
				response.headers = args;
				try {
					HttpResponse reply = execute(path, args);
					response.statusCode = reply.getStatusLine().getStatusCode();
					HttpEntity entity = reply.getEntity();
					Header encoding = entity.getContentEncoding();
					if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
						entity = new GzipHttpEntity(entity);
					}
					ResponseParser.applyResponse(EntityUtils.toString(entity, "UTF-8"), response);
				} catch (Exception e) {
					response.failed = true;
					response.data = GameSession.getString(StringIds.DEFAULT_ERROR);
				}
				EventDispatcher.getInstance().postEvent(response);
			}
		};
		thread.setDaemon(true);
		thread.start();
		return id;
	}

	private static HttpResponse execute(String path, String[] args) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("device_id", getDeviceId()));
		if (GameSession.getUserId() != null) {
			params.add(new BasicNameValuePair("my_id", GameSession.getUserId()));
		}
		for (int i = 0; i < args.length - 1; i += 2) {
			if (args[i + 1] != null) {
				params.add(new BasicNameValuePair(args[i], args[i + 1]));
			}
		}
		HttpPost post = new HttpPost(GameSession.getString(StringIds.serverUrl) + path);
		post.setHeader("Accept-Encoding", "gzip");
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return getHttpClient().execute(post);
	}

	private static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
		}
		return httpClient;
	}

	/**
	 * A random id made on first use and kept in the SDK's preferences.
	 */
	static synchronized String getDeviceId() {
		SharedPreferences prefs = GameSession.getContext().getSharedPreferences("wiyun", 0);
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).commit();
		}
		return deviceId;
	}
}
