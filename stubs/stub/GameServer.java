/*
 * Stand-in for the SDK maker's game server, which can't be had: a small in-memory HTTP server that
 * answers the paths that com.wiyun.game.ApiRequests calls (and the ad and stats requests), with
 * replies computed from what the clients sent. Catalogue data that no client call creates comes
 * from stubs/data.tsv. Not the real service. Each area's requests are answered by its own class
 * beside this one (AccountApi, HomeApi, ...). Run it alone from the project's folder with
 *   mvn -q test-compile && java -cp target/test-classes stub.GameServer [port]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class GameServer {
	public static final int PORT = 8686;
	/** The points a new player starts with, enough to send a first challenge. */
	public static final int START_POINTS = 50;

	/** A player account. */
	public static final class User {
		public final String id;
		public String name;
		public int point = START_POINTS;
		public String email = "";
		/** The login name of the password login, set with the email and password (retrieval). */
		public String loginName = "";
		/** MD5 hex of the password; empty while the user has none. */
		public String password = "";
		public boolean shareLocation = true;
		public boolean shareStatus = true;
		public double lat;
		public double lon;
		public int status;
		public byte[] portrait;

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** One submitted score. */
	public static final class Score {
		public final User user;
		public final int value;
		public final long time;

		public Score(User user, int value, long time) {
			this.user = user;
			this.value = value;
			this.time = time;
		}
	}

	/** A notice to a user, created by what another user did. */
	public static final class Notice {
		public final String id;
		public final String userId;
		public final String type;
		public final String body;
		public final long time = System.currentTimeMillis();
		public final Map<String, Object> params;
		public boolean read;

		Notice(String id, String userId, String type, String body, Map<String, Object> params) {
			this.id = id;
			this.userId = userId;
			this.type = type;
			this.body = body;
			this.params = params;
		}
	}

	/** A message between two users. */
	public static final class Message {
		public final String id;
		public final String from;
		public final String to;
		public final String body;
		public final long time = System.currentTimeMillis();
		public boolean read;

		Message(String id, String from, String to, String body) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.body = body;
		}
	}

	/** A friend request. */
	public static final class Invitation {
		public final String id;
		public final String from;
		public final String to;
		public final String message;
		public final long time = System.currentTimeMillis();

		Invitation(String id, String from, String to, String message) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.message = message;
		}
	}

	/** What a handler answers: a status, a body and its type. */
	public static final class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	/** Answers one path; the request's form fields, plus "_host" (the Host header), are in p. */
	public interface Handler {
		Reply handle(Map<String, String> p) throws Exception;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, List<User>> deviceUsers = new HashMap<String, List<User>>();
	public final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	public final List<Invitation> invitations = new ArrayList<Invitation>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Message> messages = new ArrayList<Message>();
	public final Map<String, List<Score>> scores = new HashMap<String, List<Score>>();
	/** Apps each user marked as favourite. */
	public final Map<String, Set<String>> favorites = new HashMap<String, Set<String>>();
	/** Games shared with each user and not yet seen. */
	public final Map<String, Integer> pendingShares = new HashMap<String, Integer>();
	/** Sent challenges, oldest first (ChallengeApi). */
	public final List<ChallengeApi.Challenge> challenges = new ArrayList<ChallengeApi.Challenge>();
	/** Ad clicks and stats reports received, as their request fields. */
	public final List<Map<String, String>> adClicks = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	/** The catalogue of data.tsv: records of each kind, as name/value maps. */
	public final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
	final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private int lastId;
	private HttpServer http;

	private static GameServer running;

	/**
	 * Starts the stand-in on its port once for this process and returns it.
	 */
	public static synchronized GameServer ensureStarted() throws IOException {
		if (running == null) {
			GameServer server = new GameServer();
			server.start(PORT);
			running = server;
		}
		return running;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new GameServer().start(port);
		System.out.println("game server stand-in on port " + port);
	}

	GameServer() throws IOException {
		loadData(new File(System.getProperty("stub.data", "stubs/data.tsv")));
		on("users/bound", p -> {
			List<User> bound = deviceUsers.get(p.get("device_id"));
			if (bound == null || bound.isEmpty()) {
				return ok(obj("new", true, "username", freeName()));
			}
			List<String> items = new ArrayList<String>();
			for (User user : bound) {
				items.add(userJson(user, null, p));
			}
			return ok(obj("items", arr(items)));
		});
		on("users/create", p -> {
			String name = p.get("username");
			if (name == null || name.isEmpty()) {
				return error(400, "A name is needed.");
			}
			if (findByName(name) != null) {
				return error(409, "This name is taken.");
			}
			User user = new User(nextId(), name);
			users.put(user.id, user);
			deviceUsers.computeIfAbsent(p.get("device_id"), k -> new ArrayList<User>()).add(user);
			return ok(obj("user_id", user.id));
		});
		on("users/rename", p -> {
			User me = me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			User other = findByName(p.get("username"));
			if (other != null && other != me) {
				return error(409, "This name is taken.");
			}
			me.name = p.get("username");
			return ok(userJson(me, me, p));
		});
		on("scores/submit", p -> {
			User me = me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			Score score = new Score(me, Integer.parseInt(p.get("score")), System.currentTimeMillis());
			scores.computeIfAbsent(p.get("leaderboard_id"), k -> new ArrayList<Score>()).add(score);
			ChallengeApi.scored(this, p, score);
			return ok(obj());
		});
		on("avatar", p -> {
			User user = users.get(p.get("id"));
			if (user == null) {
				return error(404, "No such user.");
			}
			return user.portrait != null ? new Reply(200, user.portrait, "image/png") : png(colorOf(user.id), 48);
		});
		// The paths that several areas use.
		on("users/profile", p -> {
			User user = users.get(p.get("user_id"));
			return user == null ? error(404, "No such user.") : ok(userJson(user, me(p), p));
		});
		on("friends/list", p -> {
			List<String> items = new ArrayList<String>();
			for (String id : friendsOf(p.get("user_id"))) {
				items.add(userJson(users.get(id), me(p), p));
			}
			return ok(obj("items", arr(items)));
		});
		on("friends/add", p -> {
			User me = me(p);
			User other = users.get(p.get("user_id"));
			if (me == null || other == null) {
				return error(404, "No such user.");
			}
			if (friendsOf(me.id).contains(other.id)) {
				return error(409, "You are friends already.");
			}
			invitations.add(new Invitation(nextId(), me.id, other.id, p.getOrDefault("message", "")));
			notify(other.id, "friends_invite", me.name + " wants to be your friend.", "user_id", me.id,
					"username", me.name, "avatar", url(p, "avatar/" + me.id), "message", p.getOrDefault("message", ""));
			return ok(obj());
		});
		on("apps/favorite", p -> {
			favorites.computeIfAbsent(p.get("my_id"), k -> new HashSet<String>()).add(p.get("favorite_app_id"));
			return ok(obj());
		});
		on("apps/unfavorite", p -> {
			favorites.computeIfAbsent(p.get("my_id"), k -> new HashSet<String>()).remove(p.get("favorite_app_id"));
			return ok(obj());
		});
		AccountApi.register(this);
		HomeApi.register(this);
		ScoreApi.register(this);
		ChallengeApi.register(this);
		FriendApi.register(this);
		CommunityApi.register(this);
		AppApi.register(this);
		AdApi.register(this);
	}

	/** Makes the handler answer the path (without the leading slash). */
	public void on(String path, Handler handler) {
		handlers.put(path, handler);
	}

	private void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
		params.put("_host", exchange.getRequestHeaders().getFirst("Host"));
		String path = exchange.getRequestURI().getPath().substring(1);
		Handler handler = handlers.get(path);
		// A path of its own, else its first part: "avatar/7" is the avatar path with id 7.
		if (handler == null && path.indexOf('/') > 0) {
			handler = handlers.get(path.substring(0, path.lastIndexOf('/')));
			params.put("id", path.substring(path.lastIndexOf('/') + 1));
		}
		Reply reply;
		synchronized (this) {
			try {
				reply = handler == null ? error(404, "No such page.") : handler.handle(params);
			} catch (Exception e) {
				reply = error(400, "Bad request: " + e);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	// ---- shared state helpers, for the area classes ----

	public synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	/** The user sending the request (the my_id field), or null. */
	public User me(Map<String, String> p) {
		return p.get("my_id") == null ? null : users.get(p.get("my_id"));
	}

	public User findByName(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	/** A name no user has yet, to suggest to a new device. */
	public String freeName() {
		int n = users.size() + 1;
		while (findByName("Player" + n) != null) {
			n++;
		}
		return "Player" + n;
	}

	public Set<String> friendsOf(String userId) {
		return friends.computeIfAbsent(userId, k -> new HashSet<String>());
	}

	public void makeFriends(String a, String b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	/** Adds a notice for the user; params are name, value pairs. */
	public Notice notify(String userId, String type, String body, Object... params) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		Notice notice = new Notice(nextId(), userId, type, body, map);
		notices.add(notice);
		return notice;
	}

	/** The absolute URL of a path of this server, as the client reached it. */
	public static String url(Map<String, String> p, String path) {
		return "http://" + p.get("_host") + "/" + path;
	}

	/**
	 * A user as the UserInfo parser reads it, seen by the viewer (null: nobody in particular).
	 */
	public String userJson(User user, User viewer, Map<String, String> p) {
		int pendingFriends = 0;
		for (Invitation invitation : invitations) {
			if (invitation.to.equals(user.id)) {
				pendingFriends++;
			}
		}
		int unread = 0;
		for (Message message : messages) {
			if (message.to.equals(user.id) && !message.read) {
				unread++;
			}
		}
		int unreadNotices = 0;
		for (Notice notice : notices) {
			if (notice.userId.equals(user.id) && !notice.read) {
				unreadNotices++;
			}
		}
		// The game played last: the app of the leaderboard of the latest score.
		String lastAppId = "";
		long lastTime = -1;
		for (Map.Entry<String, List<Score>> entry : scores.entrySet()) {
			for (Score score : entry.getValue()) {
				if (score.user == user && score.time >= lastTime) {
					lastTime = score.time;
					Map<String, String> board = record("leaderboard", entry.getKey());
					lastAppId = board != null ? board.get("app_id") : "rabbits-warrior";
				}
			}
		}
		Map<String, String> lastApp = record("app", lastAppId);
		Object lat = user.shareLocation ? (Object) user.lat : 0;
		Object lon = user.shareLocation ? (Object) user.lon : 0;
		return obj("user_id", user.id, "username", user.name, "point", user.point,
				"avatar", url(p, "avatar/" + user.id), "share_location", user.shareLocation,
				"share_status", user.shareStatus, "has_usable_password", !user.password.isEmpty(),
				"friends_count", friendsOf(user.id).size(), "app_count", appsOf(user).size(),
				"is_my_friend", viewer != null && friendsOf(viewer.id).contains(user.id),
				"status", user.status, "lat", lat, "lon", lon,
				"pending_friend_count", pendingFriends, "unread_message_count", unread,
				"notice_count", unreadNotices,
				"pending_sharing_count", pendingShares.getOrDefault(user.id, 0), "last_app_id", lastAppId,
				"last_app_name", lastApp != null ? lastApp.get("name") : lastAppId);
	}

	/** The app ids a user played: the apps of the leaderboards they submitted to. */
	public Set<String> appsOf(User user) {
		Set<String> apps = new HashSet<String>();
		for (Map.Entry<String, List<Score>> entry : scores.entrySet()) {
			for (Score score : entry.getValue()) {
				if (score.user == user) {
					Map<String, String> board = record("leaderboard", entry.getKey());
					apps.add(board != null ? board.get("app_id") : "rabbits-warrior");
				}
			}
		}
		return apps;
	}

	/** The data.tsv record of the kind with that id, or null. */
	public Map<String, String> record(String kind, String id) {
		for (Map<String, String> r : records(kind)) {
			if (id != null && id.equals(r.get("id"))) {
				return r;
			}
		}
		return null;
	}

	public List<Map<String, String>> records(String kind) {
		return data.getOrDefault(kind, new ArrayList<Map<String, String>>());
	}

	/**
	 * data.tsv: one record a line, its kind then name=value fields, separated by tabs; # starts a
	 * comment.
	 */
	private void loadData(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split("\t");
			Map<String, String> record = new LinkedHashMap<String, String>();
			for (int i = 1; i < fields.length; i++) {
				int eq = fields[i].indexOf('=');
				record.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
			}
			data.computeIfAbsent(fields[0], k -> new ArrayList<Map<String, String>>()).add(record);
		}
	}

	// ---- replies ----

	public static Reply ok(String json) {
		return new Reply(200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	/** A failure; the client shows the body as the error text. */
	public static Reply error(int status, String text) {
		return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	/** A plain placeholder image: a square of one colour. */
	public static Reply png(Color color, int size) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, out.toByteArray(), "image/png");
	}

	/** A colour that tells ids apart, light enough for dark text. */
	public static Color colorOf(String id) {
		return Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
	}

	/** A page of a list: from offset, at most size items. */
	public static <T> List<T> page(List<T> list, Map<String, String> p, int size) {
		int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
		return list.subList(Math.min(offset, list.size()), Math.min(offset + size, list.size()));
	}

	// ---- JSON ----

	/** JSON text that is put into obj and arr as it is. */
	public static final class Raw {
		final String json;

		Raw(String json) {
			this.json = json;
		}
	}

	/**
	 * A JSON object from name, value pairs; strings are quoted, Raw, numbers and booleans are not.
	 */
	public static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
		}
		return sb.append('}').toString();
	}

	/** A JSON array of JSON texts. */
	public static Raw arr(Collection<String> items) {
		return new Raw("[" + String.join(",", items) + "]");
	}

	/** A JSON object of a map's entries. */
	public static Raw map(Map<String, ?> map) {
		List<Object> kv = new ArrayList<Object>();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			kv.add(entry.getKey());
			kv.add(entry.getValue());
		}
		return new Raw(obj(kv.toArray()));
	}

	private static String value(Object v) {
		if (v instanceof Raw) {
			return ((Raw) v).json;
		}
		if (v == null) {
			return "null";
		}
		return v instanceof String ? quote((String) v) : String.valueOf(v);
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
