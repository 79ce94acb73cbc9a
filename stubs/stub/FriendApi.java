package stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stub.GameServer.arr;
import static stub.GameServer.error;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.page;
import static stub.GameServer.url;

/**
 * The stand-in's answers for friends, invitations, user search, players and shares.
 */
final class FriendApi {
	static final int PAGE = 20;

	static void register(GameServer server) {
		server.on("friends/invitations", p -> {
			List<String> items = new ArrayList<String>();
			List<GameServer.Invitation> pending = invitationsTo(server, p.get("user_id"));
			for (GameServer.Invitation invitation : page(pending, p, PAGE)) {
				GameServer.User from = server.users.get(invitation.from);
				items.add(obj("id", invitation.id, "user_id", from.id, "username", from.name,
						"avatar", url(p, "avatar/" + from.id), "point", from.point, "message", invitation.message,
						"sent", invitation.time));
			}
			return ok(obj("total_count", pending.size(), "items", arr(items)));
		});
		server.on("friends/accept", p -> answer(server, p, p.get("invitation_id"), true));
		server.on("friends/accept_all", p -> answer(server, p, null, true));
		server.on("friends/reject", p -> answer(server, p, p.get("invitation_id"), false));
		server.on("friends/reject_all", p -> answer(server, p, null, false));
		server.on("users/search", p -> {
			String keyword = p.getOrDefault("keyword", "").trim().toLowerCase();
			if (keyword.isEmpty()) {
				return error(400, "A name to search for is needed.");
			}
			List<String> items = new ArrayList<String>();
			for (GameServer.User user : server.users.values()) {
				if (user.name.toLowerCase().contains(keyword)) {
					items.add(server.userJson(user, server.me(p), p));
				}
			}
			return ok(obj("total_count", items.size(), "items", arr(items)));
		});
		server.on("apps/players", p -> {
			String appId = p.getOrDefault("app_id", "rabbits-warrior");
			GameServer.User me = server.me(p);
			boolean friendsOnly = Boolean.parseBoolean(p.get("friends_only"));
			if (friendsOnly && me == null) {
				return error(404, "No such user.");
			}
			// The most recent players first.
			Map<GameServer.User, Long> last = new HashMap<GameServer.User, Long>();
			for (List<GameServer.Score> scores : server.scores.values()) {
				for (GameServer.Score score : scores) {
					last.merge(score.user, score.time, Math::max);
				}
			}
			List<GameServer.User> players = new ArrayList<GameServer.User>();
			for (GameServer.User user : server.users.values()) {
				if (server.appsOf(user).contains(appId) && (!friendsOnly || server.friendsOf(me.id).contains(user.id))) {
					players.add(user);
				}
			}
			players.sort(Comparator.comparing((GameServer.User user) -> last.getOrDefault(user, 0L)).reversed());
			List<String> items = new ArrayList<String>();
			for (GameServer.User user : page(players, p, PAGE)) {
				items.add(server.userJson(user, me, p));
			}
			return ok(obj("total_count", players.size(), "items", arr(items)));
		});
		server.on("apps/share", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			String appId = p.getOrDefault("app_id", "rabbits-warrior");
			Map<String, String> app = server.record("app", appId);
			String appName = app != null ? app.getOrDefault("name", appId) : appId;
			for (String id : p.getOrDefault("user_ids", "").split(",")) {
				if (server.users.containsKey(id)) {
					server.pendingShares.merge(id, 1, Integer::sum);
					server.notify(id, "app_share", me.name + " recommends " + appName + ".", "user_id", me.id,
							"username", me.name, "avatar", url(p, "avatar/" + me.id), "app_id", appId,
							"app_name", appName, "message", p.getOrDefault("message", ""));
				}
			}
			return ok(obj());
		});
	}

	static List<GameServer.Invitation> invitationsTo(GameServer server, String userId) {
		List<GameServer.Invitation> pending = new ArrayList<GameServer.Invitation>();
		for (GameServer.Invitation invitation : server.invitations) {
			if (invitation.to.equals(userId)) {
				pending.add(invitation);
			}
		}
		return pending;
	}

	/**
	 * Accepts or rejects one invitation to the sender of the request, or all of them (id null).
	 */
	static GameServer.Reply answer(GameServer server, Map<String, String> p, String id, boolean accept) {
		GameServer.User me = server.me(p);
		if (me == null) {
			return error(404, "No such user.");
		}
		List<GameServer.Invitation> chosen = new ArrayList<GameServer.Invitation>();
		for (GameServer.Invitation invitation : invitationsTo(server, me.id)) {
			if (id == null || invitation.id.equals(id)) {
				chosen.add(invitation);
			}
		}
		if (id != null && chosen.isEmpty()) {
			return error(404, "This invitation is gone.");
		}
		for (GameServer.Invitation invitation : chosen) {
			server.invitations.remove(invitation);
			if (accept) {
				server.makeFriends(me.id, invitation.from);
				server.notify(invitation.from, "friends_accept", me.name + " is now your friend.", "user_id", me.id,
						"username", me.name, "avatar", url(p, "avatar/" + me.id));
			}
		}
		return ok(obj());
	}
}
