package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.GameServer.arr;
import static stub.GameServer.error;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.page;
import static stub.GameServer.url;

/**
 * The stand-in's answers for fan clubs, topics and posts.
 */
final class CommunityApi {
	/** A topic of an app's board, or one reply to it. */
	static final class Post {
		final String id;
		final String appId;
		final GameServer.User user;
		final String category;
		final String title;
		final String content;
		final long time = System.currentTimeMillis();
		final List<Post> replies = new ArrayList<Post>();
		long lastTime = time;

		Post(String id, String appId, GameServer.User user, String category, String title, String content) {
			this.id = id;
			this.appId = appId;
			this.user = user;
			this.category = category;
			this.title = title;
			this.content = content;
		}
	}

	static void register(GameServer server) {
		// Topics, the latest posted or answered first; the ids of the topics each user starred.
		List<Post> topics = new ArrayList<Post>();
		Map<String, Set<String>> stars = new HashMap<String, Set<String>>();
		server.on("apps/info", p -> {
			Map<String, String> app = server.record("app", p.get("app_id"));
			if (app == null) {
				return error(404, "No such app.");
			}
			int fans = 0;
			for (Set<String> apps : server.favorites.values()) {
				fans += apps.contains(app.get("id")) ? 1 : 0;
			}
			boolean fan = server.favorites.getOrDefault(p.get("my_id"), new HashSet<String>()).contains(app.get("id"));
			return ok(obj("items", arr(List.of(obj("id", app.get("id"), "name", app.get("name"),
					"icon", app.getOrDefault("icon", ""), "favorite", fan, "my_favorite", fan, "favorite_count", fans,
					"point", Integer.parseInt(app.getOrDefault("point", "0")),
					"platform", app.getOrDefault("platform", "android"))))));
		});
		server.on("topics/list", p -> {
			// Without an app id the board is the calling game's own.
			String appId = p.getOrDefault("app_id", "rabbits-warrior");
			Set<String> starred = stars.getOrDefault(p.get("my_id"), new HashSet<String>());
			List<Post> board = new ArrayList<Post>();
			for (Post topic : topics) {
				if (topic.appId.equals(appId)) {
					board.add(topic);
				}
			}
			List<String> items = new ArrayList<String>();
			for (Post topic : page(board, p, 20)) {
				Post last = topic.replies.isEmpty() ? null : topic.replies.get(topic.replies.size() - 1);
				items.add(obj("id", topic.id, "category", topic.category, "title", topic.title,
						"content", topic.content, "create_time", topic.time, "last_time", topic.lastTime,
						"starred", starred.contains(topic.id), "username", topic.user.name,
						"last_username", last == null ? "" : last.user.name));
			}
			return ok(obj("total_count", board.size(), "items", arr(items)));
		});
		server.on("topics/post", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			if (p.getOrDefault("content", "").trim().isEmpty()) {
				return error(400, "The topic has no content.");
			}
			Post topic = new Post(server.nextId(), p.getOrDefault("app_id", "rabbits-warrior"), me,
					p.getOrDefault("category", "question"), p.getOrDefault("title", ""), p.get("content"));
			topics.add(0, topic);
			return ok(obj("id", topic.id));
		});
		server.on("topics/posts", p -> {
			Post topic = find(topics, p.get("topic_id"));
			if (topic == null) {
				return error(404, "No such topic.");
			}
			List<String> items = new ArrayList<String>();
			for (Post reply : page(topic.replies, p, 25)) {
				items.add(postJson(reply, topic, p));
			}
			return ok(obj("topic", new GameServer.Raw(postJson(topic, topic, p)),
					"total_count", topic.replies.size(), "items", arr(items)));
		});
		server.on("topics/reply", p -> {
			GameServer.User me = server.me(p);
			Post topic = find(topics, p.get("topic_id"));
			if (me == null || topic == null) {
				return error(404, me == null ? "No such user." : "No such topic.");
			}
			if (p.getOrDefault("content", "").trim().isEmpty()) {
				return error(400, "The reply has no content.");
			}
			Post reply = new Post(server.nextId(), topic.appId, me, "", topic.title, p.get("content"));
			topic.replies.add(reply);
			topic.lastTime = reply.time;
			topics.remove(topic);
			topics.add(0, topic);
			if (topic.user != me) {
				server.notify(topic.user.id, "comment_new_reply", me.name + " replied to " + topic.title + ".",
						"app_id", topic.appId, "topic_id", topic.id, "topic_title", topic.title);
			}
			return ok(obj("id", reply.id));
		});
		server.on("topics/star", p -> star(server, topics, stars, p, true));
		server.on("topics/unstar", p -> star(server, topics, stars, p, false));
	}

	private static GameServer.Reply star(GameServer server, List<Post> topics, Map<String, Set<String>> stars,
			Map<String, String> p, boolean on) {
		GameServer.User me = server.me(p);
		Post topic = find(topics, p.get("topic_id"));
		if (me == null || topic == null) {
			return error(404, me == null ? "No such user." : "No such topic.");
		}
		Set<String> mine = stars.computeIfAbsent(me.id, k -> new HashSet<String>());
		if (on) {
			mine.add(topic.id);
		} else {
			mine.remove(topic.id);
		}
		return ok(obj());
	}

	private static Post find(List<Post> topics, String id) {
		for (Post topic : topics) {
			if (topic.id.equals(id)) {
				return topic;
			}
		}
		return null;
	}

	/** A topic or reply as TopicPost reads it; a reply's title is its topic's. */
	private static String postJson(Post post, Post topic, Map<String, String> p) {
		return obj("id", post.id, "title", topic.title, "content", post.content, "create_time", post.time,
				"username", post.user.name, "user_id", post.user.id, "avatar", url(p, "avatar/" + post.user.id));
	}
}
