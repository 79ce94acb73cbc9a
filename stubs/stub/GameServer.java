/*
 * Stand-in for the SDK maker's game server, which can't be had: a small in-memory HTTP server that
 * answers the paths that com.wiyun.game.ApiRequests calls, with replies computed from what the
 * clients sent. Not the real service. Run it alone with `java stubs/stub/GameServer.java [port]`.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer {
	public static final int PORT = 8686;

	/** A player account. */
	public static final class User {
		public final String id;
		public String name;
		public int point;

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}

		String json() {
			return obj("user_id", id, "username", name, "point", point);
		}
	}

	/** One submitted score. */
	public static final class Score {
		public final User user;
		public final int value;
		public final long time;

		Score(User user, int value, long time) {
			this.user = user;
			this.value = value;
			this.time = time;
		}
	}

	/** What a handler answers: a status and a JSON body. */
	static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	interface Handler {
		Reply handle(Map<String, String> p);
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final Map<String, List<User>> deviceUsers = new HashMap<String, List<User>>();
	public final Map<String, List<Score>> scores = new HashMap<String, List<Score>>();
	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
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
		new GameServer().start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("game server stand-in on port " + (args.length > 0 ? args[0] : PORT));
	}

	GameServer() {
		handlers.put("users/bound", p -> {
			List<User> bound = deviceUsers.get(p.get("device_id"));
			if (bound == null || bound.isEmpty()) {
				return ok(obj("new", true, "username", "Player" + (users.size() + 1)));
			}
			return ok(items(bound));
		});
		handlers.put("users/create", p -> {
			String name = p.get("username");
			if (name == null || name.isEmpty()) {
				return new Reply(400, obj("error", "username missing"));
			}
			if (findByName(name) != null) {
				return new Reply(409, obj("error", "name taken"));
			}
			User user = new User(String.valueOf(users.size() + 1), name);
			users.put(user.id, user);
			deviceUsers.computeIfAbsent(p.get("device_id"), k -> new ArrayList<User>()).add(user);
			return ok(obj("user_id", user.id));
		});
		handlers.put("users/rename", p -> {
			User me = users.get(p.get("my_id"));
			if (me == null) {
				return new Reply(404, obj("error", "no such user"));
			}
			User other = findByName(p.get("username"));
			if (other != null && other != me) {
				return new Reply(409, obj("error", "name taken"));
			}
			me.name = p.get("username");
			return ok(me.json());
		});
		handlers.put("scores/submit", p -> {
			User me = users.get(p.get("my_id"));
			if (me == null) {
				return new Reply(404, obj("error", "no such user"));
			}
			scores.computeIfAbsent(p.get("leaderboard_id"), k -> new ArrayList<Score>())
					.add(new Score(me, Integer.parseInt(p.get("score")), System.currentTimeMillis()));
			return ok(obj());
		});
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
		Handler handler = handlers.get(exchange.getRequestURI().getPath().substring(1));
		Reply reply;
		synchronized (this) {
			reply = handler == null ? new Reply(404, obj("error", "no such path")) : handler.handle(params);
		}
		byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(reply.status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private User findByName(String name) {
		for (User user : users.values()) {
			if (user.name.equals(name)) {
				return user;
			}
		}
		return null;
	}

	private static Reply ok(String body) {
		return new Reply(200, body);
	}

	private static String items(List<User> list) {
		StringBuilder sb = new StringBuilder("{\"items\":[");
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? "," : "").append(list.get(i).json());
		}
		return sb.append("]}").toString();
	}

	/**
	 * A JSON object from name, value pairs; strings are quoted, numbers and booleans are not.
	 */
	static String obj(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':');
			Object v = kv[i + 1];
			sb.append(v instanceof String ? quote((String) v) : String.valueOf(v));
		}
		return sb.append('}').toString();
	}

	static String quote(String s) {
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
