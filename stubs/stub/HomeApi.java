/*
 * Registers request handlers on a GameServer by endpoint name, each reading the request parameter
 * map and answering with ok or error JSON built from the server's shared users, friend sets,
 * messages and notices. Reading a message thread marks the caller's incoming messages read.
 * Sending a message also files a notice for the recipient, which notices/list keeps returning
 * until notices/read flags it by comma-separated ids.
 */
package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static stub.GameServer.arr;
import static stub.GameServer.error;
import static stub.GameServer.map;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.page;
import static stub.GameServer.url;

/**
 * The stand-in's answers for home pages: module visibility, profiles, friend requests, messages, notices.
 */
final class HomeApi {
	/** Messages and notices a page. */
	static final int PAGE = 10;

	static void register(GameServer server) {
		// Which modules an app's dashboard shows: its data.tsv flags, a module not turned off shows.
		server.on("apps/modules", p -> {
			Map<String, String> app = server.record("app", p.get("app_id"));
			if (app == null) {
				return error(404, "No such game.");
			}
			List<Object> kv = new ArrayList<Object>();
			for (String key : new String[] {"show_leaderboard", "show_achievement", "show_challenge", "show_discussion",
					"show_who_is_playing"}) {
				kv.add(key);
				kv.add(!"false".equals(app.get(key)));
			}
			return ok(obj(kv.toArray()));
		});
		server.on("friends/delete", p -> {
			GameServer.User me = server.me(p);
			GameServer.User other = server.users.get(p.get("user_id"));
			if (me == null || other == null) {
				return error(404, "No such user.");
			}
			if (!server.friendsOf(me.id).remove(other.id)) {
				return error(409, "You are not friends.");
			}
			server.friendsOf(other.id).remove(me.id);
			return ok(obj());
		});
		// The messages between me and the user, newest first; the user's messages to me are read now.
		server.on("messages/list", p -> {
			GameServer.User me = server.me(p);
			if (me == null || !server.users.containsKey(p.get("user_id"))) {
				return error(404, "No such user.");
			}
			String other = p.get("user_id");
			List<String> items = new ArrayList<String>();
			for (int i = server.messages.size() - 1; i >= 0; i--) {
				GameServer.Message m = server.messages.get(i);
				if (m.from.equals(me.id) && m.to.equals(other) || m.from.equals(other) && m.to.equals(me.id)) {
					items.add(obj("id", m.id, "user_id", m.from, "body", m.body, "sent_time", m.time));
					if (m.to.equals(me.id)) {
						m.read = true;
					}
				}
			}
			return ok(obj("total_count", items.size(), "items", arr(page(items, p, PAGE))));
		});
		server.on("messages/send", p -> {
			GameServer.User me = server.me(p);
			GameServer.User other = server.users.get(p.get("user_id"));
			if (me == null || other == null) {
				return error(404, "No such user.");
			}
			String body = p.getOrDefault("body", "").trim();
			if (body.isEmpty()) {
				return error(400, "The message is empty.");
			}
			GameServer.Message m = new GameServer.Message(server.nextId(), me.id, other.id, body);
			server.messages.add(m);
			server.notify(other.id, "messages_received", me.name + " sent you a message.", "user_id", me.id,
					"username", me.name, "avatar", url(p, "avatar/" + me.id));
			return ok(obj("id", m.id, "user_id", m.from, "body", m.body, "sent_time", m.time));
		});
		// My unread notices, newest first.
		server.on("notices/list", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			List<String> items = new ArrayList<String>();
			for (int i = server.notices.size() - 1; i >= 0; i--) {
				GameServer.Notice n = server.notices.get(i);
				if (n.userId.equals(me.id) && !n.read) {
					items.add(obj("id", n.id, "type", n.type, "body", n.body, "time", n.time, "params", map(n.params)));
				}
			}
			return ok(obj("total_count", items.size(), "items", arr(page(items, p, PAGE))));
		});
		server.on("notices/read", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			List<String> ids = Arrays.asList(p.getOrDefault("notice_ids", "").split(","));
			for (GameServer.Notice n : server.notices) {
				if (n.userId.equals(me.id) && ids.contains(n.id)) {
					n.read = true;
				}
			}
			return ok(obj());
		});
	}
}
