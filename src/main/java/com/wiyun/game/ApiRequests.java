/*
 * Every public method names a request type, a server path and name, value pairs, and hands them to
 * send. send numbers the request, then on a daemon thread posts the form through execute and one
 * shared HTTP client, unpacks a gzip body, parses it into a Response and posts that to
 * EventDispatcher; callers match the reply by the returned id. Every request carries the device
 * id, and the user id when the session has one.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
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
	/**
	 * Used for both the connect and the read timeout, so a stalled connect or read gives up after
	 * 10 seconds, which send reports as a failed Response.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * The last id handed out; it starts at 0, so the first request gets 1, and only nextId touches
	 * it.
	 */
	private static long lastId;
	/**
	 * Created lazily by getHttpClient and shared by all request threads.
	 */
	private static DefaultHttpClient httpClient;

	/**
	 * The users bound to this device, or a suggested name when there are none.
	 */
	public static long fetchUsers() {
		// Type 4, with no arguments beyond the device and user ids that execute always adds.
		return send(4, "users/bound");
	}

	public static long createUser(String username) {
		// Type 2; a null username is left out of the form.
		return send(2, "users/create", "username", username);
	}

	public static long renameUser(String username) {
		// Type 18, sent with the current user's id as my_id when there is one.
		return send(18, "users/rename", "username", username);
	}

	/**
	 * Device login: the users bound to this device, or a suggested name for a new one.
	 */
	public static long login() {
		// Type 1, with only the device id and any stored user id.
		return send(1, "users/login");
	}

	/**
	 * Logs in as one of the device's users; the reply is a login session.
	 */
	public static long switchAccount(String userId) {
		// The session learns that a login is under way before the request leaves.
		GameSession.onLoginStarted();
		return send(7, "users/switch", "user_id", userId);
	}

	/**
	 * A user's profile; fetched for the current user while logged out, it logs the user in.
	 */
	public static long refreshUser(String userId) {
		// TextUtils.equals treats two nulls as equal, so with no stored user id a null userId also
		// starts a login.
		if (!GameSession.isLoggedIn() && TextUtils.equals(userId, GameSession.getUserId())) {
			GameSession.onLoginStarted();
		}
		return send(15, "users/profile", "user_id", userId);
	}

	public static long submitScore(String leaderboardId, int score, byte[] data, String options, String meta) {
		// The score goes as a decimal string and data as one-line Base64; null data, options or
		// meta are simply left out.
		return send(13, "scores/submit", "leaderboard_id", leaderboardId, "score", String.valueOf(score), "data",
				data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP), "options", options, "meta", meta);
	}

	/**
	 * Synchronized, so concurrent senders never share an id; ids rise by 1 from 1 within the
	 * process.
	 */
	private static synchronized long nextId() {
		return ++lastId;
	}

	/**
	 * @param args the request's arguments as name, value pairs; a null value is left out
	 */
	static long send(final int requestType, final String path, final String... args) {
		// The reply goes through the dispatcher, which the session starts once.
		GameSession.start();
		final long id = nextId();
		// The request runs off the calling thread; send returns the id before any reply.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Response response = new Response();
				response.requestType = requestType;
				response.timestamp = id;
				// The arguments ride along on the response, so a handler can see what was asked.
				response.headers = args;
				try {
					HttpResponse reply = execute(path, args);
					response.statusCode = reply.getStatusLine().getStatusCode();
					HttpEntity entity = reply.getEntity();
					Header encoding = entity.getContentEncoding();
					// Pairs with the Accept-Encoding header set in execute; other encodings are
					// read as they are.
					if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
						entity = new GzipHttpEntity(entity);
					}
					// The body is read as UTF-8, and the parser fills the response's fields.
					ResponseParser.applyResponse(EntityUtils.toString(entity, "UTF-8"), response);
				} catch (Exception e) {
					// Any failure, from the network to parsing, ends here with the generic error
					// text instead of a parsed body.
					response.failed = true;
					response.data = GameSession.getString(StringIds.DEFAULT_ERROR);
				}
				// Posted in both branches, so each send yields exactly one Response.
				EventDispatcher.getInstance().postEvent(response);
			}
		};
		// A daemon thread does not keep the process alive while a request is still waiting.
		thread.setDaemon(true);
		thread.start();
		return id;
	}

	private static HttpResponse execute(String path, String[] args) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// device_id always comes first; my_id follows only when the session has a user.
		params.add(new BasicNameValuePair("device_id", getDeviceId()));
		if (GameSession.getUserId() != null) {
			params.add(new BasicNameValuePair("my_id", GameSession.getUserId()));
		}
		// Names sit at even positions, each followed by its value. A trailing name with no value
		// is ignored, and a pair with a null value is skipped: ("a", "1", "b", null) sends only
		// a=1.
		for (int i = 0; i < args.length - 1; i += 2) {
			if (args[i + 1] != null) {
				params.add(new BasicNameValuePair(args[i], args[i + 1]));
			}
		}
		// The path is appended to the server URL string resource.
		HttpPost post = new HttpPost(GameSession.getString(StringIds.serverUrl) + path);
		post.setHeader("Accept-Encoding", "gzip");
		// The form is URL-encoded as UTF-8, matching the content charset of the client parameters.
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return getHttpClient().execute(post);
	}

	/**
	 * Synchronized, so only one client is ever built; the thread-safe connection manager lets
	 * every request thread use it at once.
	 */
	static synchronized DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// Only the http scheme on port 80 is registered.
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// Without Expect: 100-continue, the form goes out with the headers in one exchange.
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
		SharedPreferences prefs = GameSession.getContext().getSharedPreferences("wiyun", Context.MODE_PRIVATE);
		String deviceId = prefs.getString("device_id", null);
		// Synchronized, so two first calls cannot store two ids; commit writes the new id before
		// it is returned.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).commit();
		}
		return deviceId;
	}

	public static long getFriends(String userId) {
		// Type 24; the friends of the given user.
		return send(24, "friends/list", "user_id", userId);
	}

	/**
	 * A challenge definition with its bid range (type 49).
	 */
	public static long getChallengeDefinition(String definitionId) {
		// The definition id is its only argument.
		return send(49, "challenges/definition", "definition_id", definitionId);
	}

	/**
	 * The users near a place, one page from offset on (type 22).
	 */
	public static long getNearbyUsers(double latitude, double longitude, int offset) {
		// The coordinates go as Double.toString text, for example 39.9 as "39.9".
		return send(22, "users/nearby", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude), "offset",
				String.valueOf(offset));
	}

	/**
	 * The users whose best scores in a leaderboard are nearest to a score (type 23).
	 */
	public static long getLeaderboardUsers(String leaderboardId, int score) {
		// The score goes as decimal text.
		return send(23, "leaderboards/users", "leaderboard_id", leaderboardId, "score", String.valueOf(score));
	}

	/**
	 * Challenges the users (ids separated by commas) to beat a score; each bids the given points.
	 */
	public static long sendChallenge(String definitionId, String message, String userIds, int score, int bid,
			byte[] blob) {
		// Score and bid go as decimal text; a null blob is left out, otherwise it is sent as
		// one-line Base64.
		return send(50, "challenges/send", "definition_id", definitionId, "message", message, "user_ids", userIds,
				"score", String.valueOf(score), "bid_point", String.valueOf(bid), "blob",
				blob == null ? null : Base64.encodeToString(blob, Base64.NO_WRAP));
	}

	/**
	 * The challenges sent to the current user in an app, one page from offset on (type 43).
	 */
	public static long getChallengeEntries(String appId, int offset) {
		// Uses the session's user id; when that is null, both user_id and my_id are left out.
		return send(43, "challenges/received", "app_id", appId, "user_id", GameSession.getUserId(), "offset",
				String.valueOf(offset));
	}

	/**
	 * The current user's wins and losses per challenge of an app (type 44).
	 */
	public static long getVersusRecords(String appId, int offset) {
		// Like getChallengeEntries, it takes the user id from the session.
		return send(44, "challenges/versus", "app_id", appId, "user_id", GameSession.getUserId(), "offset",
				String.valueOf(offset));
	}

	/**
	 * The decided challenges of the current user in an app (type 46).
	 */
	public static long getChallengeOutcomes(String appId, int offset) {
		return send(46, "challenges/outcomes", "app_id", appId, "user_id", GameSession.getUserId(), "offset",
				String.valueOf(offset));
	}

	/**
	 * The challenges the current user sent in an app (type 47).
	 */
	public static long getChallengeRecords(String appId, int offset) {
		return send(47, "challenges/sent", "app_id", appId, "user_id", GameSession.getUserId(), "offset",
				String.valueOf(offset));
	}

	/**
	 * One challenge with its opponents' results (type 48).
	 */
	public static long getChallenge(String appId, String challengeId) {
		// Type 48; both ids go as given.
		return send(48, "challenges/detail", "app_id", appId, "challenge_id", challengeId);
	}

	/**
	 * Password login with an email or a login name; the reply is the user, now bound to this device.
	 */
	public static long login(String email, String username, String passwordMd5) {
		// Either email or username may be null; execute then sends only the other. The password
		// value is sent as given.
		return send(6, "users/password_login", "email", email, "username", username, "password", passwordMd5);
	}

	/**
	 * Unbinds the user from this device.
	 */
	public static long unbindAccount(String userId) {
		return send(3, "users/unbind", "user_id", userId);
	}

	public static long updateSharing(boolean shareLocation, boolean shareStatus) {
		// Type 16; the flags go as the text true or false.
		return send(16, "users/sharing", "share_location", String.valueOf(shareLocation), "share_status",
				String.valueOf(shareStatus));
	}

	/**
	 * The current user's new portrait, a PNG.
	 */
	public static long uploadPortrait(byte[] png) {
		// One-line Base64 of the PNG bytes, in a single form field.
		return send(19, "users/portrait", "portrait", Base64.encodeToString(png, Base64.NO_WRAP));
	}

	public static long removePortrait() {
		// Type 20, with no arguments.
		return send(20, "users/portrait_remove");
	}

	/**
	 * Sets the current user's login name, email and password, so the account can be got back
	 * on another device; the code is the current password (MD5) when the user has one.
	 */
	public static long retrieveAccount(String username, String email, String codeMd5, String passwordMd5) {
		// A null code, for a user without a password, drops the code field.
		return send(21, "users/retrieval", "username", username, "email", email, "code", codeMd5, "password",
				passwordMd5);
	}

	/**
	 * The store's games of one catalog (featured, friend, popular, ...), one page from offset on
	 * (type 69).
	 */
	public static long listStoreApps(String catalog, int offset) {
		// catalog is sent as given, for example featured.
		return send(69, "apps/store", "catalog", catalog, "offset", String.valueOf(offset));
	}

	/**
	 * The games a user plays, one page from offset on (type 32).
	 */
	public static long getUserApps(String userId, int offset) {
		return send(32, "apps/user", "user_id", userId, "offset", String.valueOf(offset));
	}

	/**
	 * The current user's favourite games, one page from offset on (type 34).
	 */
	public static long getFavoriteApps(int offset) {
		return send(34, "apps/favorites", "offset", String.valueOf(offset));
	}

	/**
	 * Adds a game to the current user's favourites, i.e. joins its fan club (type 37).
	 */
	public static long markFavoriteApp(String appId) {
		// Type 37; the id goes under favorite_app_id rather than app_id.
		return send(37, "apps/favorite", "favorite_app_id", appId);
	}

	/**
	 * Removes a game from the current user's favourites, i.e. leaves its fan club (type 38).
	 */
	public static long unmarkFavoriteApp(String appId) {
		return send(38, "apps/unfavorite", "favorite_app_id", appId);
	}

	/**
	 * Marks the news of one favourite game read, or of all of them when appId is null (type 36).
	 */
	public static long markAppRead(String appId) {
		// A null appId drops app_id from the form, which is how the all-games case is sent.
		return send(36, "apps/read", "app_id", appId);
	}

	/**
	 * The store detail of a game: price, description, screenshots, download links (type 68).
	 */
	public static long getApp(String appId) {
		return send(68, "apps/detail", "app_id", appId);
	}

	/**
	 * The leaderboards of an app, this game's when appId is null (type 10).
	 */
	public static long loadLeaderboards(String appId) {
		// A null appId is dropped the same way.
		return send(10, "leaderboards/list", "app_id", appId);
	}

	/**
	 * A page of a leaderboard's best scores in a period: A all time, D today, W this week, M this
	 * month (type 11).
	 */
	public static long getScores(String appId, String leaderboardId, String period, int offset) {
		// period is passed through as given, alongside the offset as decimal text.
		return send(11, "scores/list", "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "offset",
				String.valueOf(offset));
	}

	/**
	 * Like getScores, of the current user and their friends (type 11).
	 */
	public static long getFriendScores(String appId, String leaderboardId, String period, int offset) {
		// Same type 11 as getScores and getNearbyScores, so replies are told apart by their ids,
		// not their type.
		return send(11, "scores/friends", "app_id", appId, "leaderboard_id", leaderboardId, "period", period,
				"offset", String.valueOf(offset));
	}

	/**
	 * Like getScores, of the players near the given place (type 11).
	 */
	public static long getNearbyScores(String appId, String leaderboardId, String period, double latitude,
			double longitude, int offset) {
		// Adds lat and lon to the getScores arguments, as decimal text.
		return send(11, "scores/nearby", "app_id", appId, "leaderboard_id", leaderboardId, "period", period, "lat",
				String.valueOf(latitude), "lon", String.valueOf(longitude), "offset", String.valueOf(offset));
	}

	/**
	 * The current user's best score in a leaderboard and period, with its rank (type 12).
	 */
	public static long getMyScore(String appId, String leaderboardId, String period) {
		return send(12, "scores/mine", "app_id", appId, "leaderboard_id", leaderboardId, "period", period);
	}

	/**
	 * A page of an app's achievements, with the current user's progress (type 39).
	 */
	public static long getAchievements(String appId, int offset) {
		return send(39, "achievements/list", "app_id", appId, "offset", String.valueOf(offset));
	}

	/**
	 * A page of the players who unlocked an achievement: all of them, or the current user and
	 * their friends (type 40).
	 */
	public static long getAccomplishers(String appId, String achievementId, boolean all, int offset) {
		// Both lists share type 40 and differ only in path.
		return send(40, all ? "achievements/accomplishers" : "achievements/friend_accomplishers", "app_id", appId,
				"achievement_id", achievementId, "offset", String.valueOf(offset));
	}

	/**
	 * An app as the current user sees it, with whether it is one of their favourites (type 33).
	 */
	public static long fetchGame(String appId) {
		return send(33, "apps/info", "app_id", appId);
	}

	/**
	 * Which modules an app's dashboard shows.
	 */
	public static long fetchModuleVisibility(String appId) {
		// Type 9, with the app id as the only argument.
		return send(9, "apps/modules", "app_id", appId);
	}

	/**
	 * A page of an app's topics, the latest activity first, with the current user's stars (type 54).
	 */
	public static long listTopics(String appId, int offset) {
		return send(54, "topics/list", "app_id", appId, "offset", String.valueOf(offset));
	}

	/**
	 * Asks the user to become a friend, with a message (may be empty).
	 */
	public static long addFriend(String userId, String message) {
		// Type 26; an empty message is still sent, and only null is left out.
		return send(26, "friends/add", "user_id", userId, "message", message);
	}

	/**
	 * A new topic on an app's board; category is question, problem, idea or praise (type 55).
	 */
	public static long postTopic(String appId, String title, String content, String category) {
		// Every field is sent as given; a null one is left out.
		return send(55, "topics/post", "app_id", appId, "title", title, "content", content, "category", category);
	}

	/**
	 * A topic with a page of its replies from offset (type 56).
	 */
	public static long loadPosts(String appId, String topicId, int offset) {
		return send(56, "topics/posts", "app_id", appId, "topic_id", topicId, "offset", String.valueOf(offset));
	}

	public static long deleteFriend(String userId) {
		// Type 27, with the user id as its only argument.
		return send(27, "friends/delete", "user_id", userId);
	}

	/**
	 * A reply to a topic (type 57).
	 */
	public static long replyTopic(String appId, String topicId, String content) {
		// content is sent as given, URL-encoded as UTF-8 like every field.
		return send(57, "topics/reply", "app_id", appId, "topic_id", topicId, "content", content);
	}

	/**
	 * A page of the messages between the current user and another, newest first.
	 */
	public static long getMessages(String userId, int offset) {
		// Type 63; the offset goes as decimal text.
		return send(63, "messages/list", "user_id", userId, "offset", String.valueOf(offset));
	}

	/**
	 * Stars a topic for the current user (type 58).
	 */
	public static long starTopic(String topicId) {
		return send(58, "topics/star", "topic_id", topicId);
	}

	public static long sendMessage(String userId, String body) {
		// Type 65; a null body is dropped from the form.
		return send(65, "messages/send", "user_id", userId, "body", body);
	}

	/**
	 * Removes the current user's star from a topic (type 59).
	 */
	public static long unstarTopic(String topicId) {
		return send(59, "topics/unstar", "topic_id", topicId);
	}

	/**
	 * A page of the current user's notices, newest first.
	 */
	public static long loadNotices(int offset) {
		return send(66, "notices/list", "offset", String.valueOf(offset));
	}

	/**
	 * Marks notices read: one id, or several separated by commas.
	 */
	public static long markRead(String noticeIds) {
		// Type 67; the ids string is sent unchanged in one field.
		return send(67, "notices/read", "notice_ids", noticeIds);
	}

	/**
	 * A page of the friend invitations sent to a user, from offset on (type 25).
	 */
	public static long getInvitations(String userId, int offset) {
		return send(25, "friends/invitations", "user_id", userId, "offset", String.valueOf(offset));
	}

	/**
	 * Accepts one invitation: its sender and the current user become friends (type 28).
	 */
	public static long acceptInvitation(String invitationId) {
		return send(28, "friends/accept", "invitation_id", invitationId);
	}

	/**
	 * Accepts every invitation of the current user (type 29).
	 */
	public static long acceptAllInvitations() {
		// Type 29, with no arguments besides the ids that execute adds.
		return send(29, "friends/accept_all");
	}

	/**
	 * Rejects one invitation (type 30).
	 */
	public static long rejectInvitation(String invitationId) {
		return send(30, "friends/reject", "invitation_id", invitationId);
	}

	/**
	 * Rejects every invitation of the current user (type 31).
	 */
	public static long rejectAllInvitations() {
		// Type 31, with no arguments besides the ids that execute adds.
		return send(31, "friends/reject_all");
	}

	/**
	 * The users whose name contains the keyword (type 61).
	 */
	public static long searchUser(String keyword) {
		// The keyword is sent unchanged; the form encoding escapes it.
		return send(61, "users/search", "keyword", keyword);
	}

	/**
	 * A page of the players of an app with their points in it, from offset on: only the current
	 * user's friends, or everyone (type 60).
	 */
	public static long loadPlayers(String appId, boolean friendsOnly, int offset) {
		// friendsOnly goes as the text true or false.
		return send(60, "apps/players", "app_id", appId, "friends_only", String.valueOf(friendsOnly), "offset",
				String.valueOf(offset));
	}

	/**
	 * Recommends an app to users (ids separated by commas) with a message (type 35).
	 */
	public static long shareGame(String appId, String message, String userIds) {
		// userIds is sent as one comma-separated field.
		return send(35, "apps/share", "app_id", appId, "message", message, "user_ids", userIds);
	}
}
