package stub;

import static stub.GameServer.arr;
import static stub.GameServer.error;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.page;
import static stub.GameServer.url;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's answers for challenges. A challenge (a definition of data.tsv, kind "challenge")
 * is sent with a score, a bid and the game's blob to picked users: the bid times the users is
 * taken from the sender's points, and each user gets an opponent record and a challenge_to_user
 * notice. The client never reports playing a challenge, so an opponent has played it when they
 * next submit a score to the definition's leaderboard: beating the sender's score wins. The winner
 * takes the bid: a winning opponent gets the sender's stake; a losing one pays the bid (at most the
 * points they have), which the sender gets with the stake; a tie returns the stake. The sender
 * gets a challenge_completed notice.
 */
public final class ChallengeApi {
	private static final int PAGE = 10;

	/** A sent challenge. */
	public static final class Challenge {
		public final String id;
		public final Map<String, String> definition;
		public final GameServer.User from;
		public final String message;
		public final int score;
		public final int bid;
		public final byte[] blob;
		public final long time = System.currentTimeMillis();
		public final List<Opponent> opponents = new ArrayList<Opponent>();

		Challenge(String id, Map<String, String> definition, GameServer.User from, String message, int score, int bid,
				byte[] blob) {
			this.id = id;
			this.definition = definition;
			this.from = from;
			this.message = message;
			this.score = score;
			this.bid = bid;
			this.blob = blob;
		}
	}

	/** A challenged user: status 0 not played, 1 played; result (theirs) 1 won, 2 lost, 3 tie. */
	public static final class Opponent {
		public final String id;
		public final Challenge challenge;
		public final GameServer.User user;
		public int status;
		public int score;
		public int result;
		/** The points the opponent won (positive) or paid (negative). */
		public int points;

		Opponent(String id, Challenge challenge, GameServer.User user) {
			this.id = id;
			this.challenge = challenge;
			this.user = user;
		}
	}

	static void register(GameServer server) {
		server.on("challenges/definition", p -> {
			Map<String, String> def = server.record("challenge", p.get("definition_id"));
			return def == null ? error(404, "No such challenge.") : ok(definitionJson(def, p, ""));
		});
		server.on("challenges/icon", p -> GameServer.png(GameServer.colorOf("challenge" + p.get("id")), 48));
		server.on("users/nearby", p -> {
			GameServer.User me = server.me(p);
			double lat = Double.parseDouble(p.get("lat"));
			double lon = Double.parseDouble(p.get("lon"));
			if (me != null) {
				me.lat = lat;
				me.lon = lon;
			}
			List<GameServer.User> near = new ArrayList<GameServer.User>();
			for (GameServer.User user : server.users.values()) {
				if (user != me && user.shareLocation && (user.lat != 0 || user.lon != 0)) {
					near.add(user);
				}
			}
			near.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
			List<String> items = new ArrayList<String>();
			for (GameServer.User user : page(near, p, PAGE)) {
				items.add(server.userJson(user, me, p));
			}
			return ok(obj("total_count", near.size(), "items", arr(items)));
		});
		server.on("leaderboards/users", p -> {
			GameServer.User me = server.me(p);
			Map<GameServer.User, Integer> best = new LinkedHashMap<GameServer.User, Integer>();
			for (GameServer.Score s : server.scores.getOrDefault(p.get("leaderboard_id"), new ArrayList<GameServer.Score>())) {
				if (s.user != me && s.value > best.getOrDefault(s.user, Integer.MIN_VALUE)) {
					best.put(s.user, s.value);
				}
			}
			int score = Integer.parseInt(p.get("score"));
			List<GameServer.User> users = new ArrayList<GameServer.User>(best.keySet());
			users.sort((a, b) -> Integer.compare(Math.abs(best.get(a) - score), Math.abs(best.get(b) - score)));
			List<String> items = new ArrayList<String>();
			for (GameServer.User user : users.subList(0, Math.min(20, users.size()))) {
				String json = server.userJson(user, me, p);
				items.add(json.substring(0, json.length() - 1) + ",\"score\":" + best.get(user) + "}");
			}
			return ok(obj("items", arr(items)));
		});
		server.on("challenges/send", p -> {
			GameServer.User me = server.me(p);
			Map<String, String> def = server.record("challenge", p.get("definition_id"));
			if (me == null || def == null) {
				return error(404, me == null ? "No such user." : "No such challenge.");
			}
			List<GameServer.User> to = new ArrayList<GameServer.User>();
			for (String id : p.getOrDefault("user_ids", "").split(",")) {
				GameServer.User user = server.users.get(id);
				if (user == null || user == me) {
					return error(400, "Choose the players to challenge.");
				}
				to.add(user);
			}
			int bid = Integer.parseInt(p.get("bid_point"));
			int min = Integer.parseInt(def.getOrDefault("min_point", "0"));
			int max = Integer.parseInt(def.getOrDefault("max_point", "0"));
			if (bid < min || max > 0 && bid > max) {
				return error(400, "The bid is out of the challenge's range.");
			}
			if (bid * to.size() > me.point) {
				return error(400, "You do not have enough points.");
			}
			me.point -= bid * to.size();
			byte[] blob = p.get("blob") == null ? null : Base64.getDecoder().decode(p.get("blob"));
			Challenge c = new Challenge(server.nextId(), def, me, p.getOrDefault("message", ""),
					Integer.parseInt(p.get("score")), bid, blob);
			for (GameServer.User user : to) {
				c.opponents.add(new Opponent(server.nextId(), c, user));
				server.notify(user.id, "challenge_to_user", me.name + " challenges you.", "user_id", me.id, "username",
						me.name, "avatar", url(p, "avatar/" + me.id), "challenge_id", c.id, "app_id", def.get("app_id"));
			}
			server.challenges.add(c);
			return ok(obj("challenge_id", c.id));
		});
		server.on("challenges/blob", p -> {
			Challenge c = find(server, p.get("id"));
			return c == null || c.blob == null ? error(404, "No such replay.")
					: new GameServer.Reply(200, c.blob, "application/octet-stream");
		});
		server.on("challenges/received", p -> {
			List<String> items = new ArrayList<String>();
			for (Opponent o : opponentsOf(server, p, 0)) {
				items.add(obj("id", o.id, "result", o.result, "challenge_id", o.challenge.id, "type",
						challengeType(o.challenge), "username", o.challenge.from.name, "user_id", o.challenge.from.id,
						"avatar", url(p, "avatar/" + o.challenge.from.id), "message", o.challenge.message, "bid_point",
						o.challenge.bid, "score", o.challenge.score, "has_blob", o.challenge.blob != null,
						"definition_id", o.challenge.definition.get("id"), "app_id", o.challenge.definition.get("app_id"),
						"definition_name", o.challenge.definition.get("name"), "definition_icon", icon(o.challenge, p)));
			}
			return listReply(items, p);
		});
		server.on("challenges/outcomes", p -> {
			List<String> items = new ArrayList<String>();
			for (Opponent o : opponentsOf(server, p, 1)) {
				items.add(challengeJson(o.challenge, p, "result", o.result, "app_id", o.challenge.definition.get("app_id"),
						"name", o.challenge.definition.get("name"), "icon", icon(o.challenge, p)));
			}
			return listReply(items, p);
		});
		server.on("challenges/sent", p -> {
			List<String> items = new ArrayList<String>();
			for (Challenge c : server.challenges) {
				if (c.from.id.equals(p.get("user_id")) && c.definition.get("app_id").equals(p.get("app_id"))) {
					items.add(0, challengeJson(c, p, "user_count", c.opponents.size(), "result", senderResult(c), "app_id",
							c.definition.get("app_id"), "name", c.definition.get("name"), "icon", icon(c, p)));
				}
			}
			return listReply(items, p);
		});
		server.on("challenges/versus", p -> {
			String userId = p.get("user_id");
			Map<String, int[]> counts = new LinkedHashMap<String, int[]>();
			for (Challenge c : server.challenges) {
				if (!c.definition.get("app_id").equals(p.get("app_id"))) {
					continue;
				}
				for (Opponent o : c.opponents) {
					boolean sender = c.from.id.equals(userId);
					if (o.status == 0 || !sender && !o.user.id.equals(userId)) {
						continue;
					}
					// win, loss, tie, refused, points won, points lost
					int[] n = counts.computeIfAbsent(c.definition.get("id"), k -> new int[6]);
					int result = sender && o.result != 3 ? 3 - o.result : o.result;
					n[result - 1]++;
					int points = sender ? -o.points : o.points;
					n[points > 0 ? 4 : 5] += Math.abs(points);
				}
			}
			List<String> items = new ArrayList<String>();
			for (Map.Entry<String, int[]> e : counts.entrySet()) {
				int[] n = e.getValue();
				String def = definitionJson(server.record("challenge", e.getKey()), p, ",\"win_count\":" + n[0]
						+ ",\"loss_count\":" + n[1] + ",\"tie_count\":" + n[2] + ",\"reject_count\":" + n[3]
						+ ",\"win_point\":" + n[4] + ",\"loss_point\":" + n[5]);
				items.add(def);
			}
			return listReply(items, p);
		});
		server.on("challenges/detail", p -> {
			Challenge c = find(server, p.get("challenge_id"));
			if (c == null) {
				return error(404, "No such challenge.");
			}
			List<String> items = new ArrayList<String>();
			for (Opponent o : c.opponents) {
				items.add(obj("id", o.id, "user_id", o.user.id, "username", o.user.name, "avatar",
						url(p, "avatar/" + o.user.id), "status", o.status, "score", o.score, "result", o.result));
			}
			return ok(challengeJson(c, p, "definition_id", c.definition.get("id"), "app_id",
					c.definition.get("app_id"), "definition_name", c.definition.get("name"), "definition_icon",
					icon(c, p), "blob", c.blob == null ? "" : url(p, "challenges/blob/" + c.id), "items",
					arr(items)));
		});
	}

	/**
	 * A score was submitted: the user's open challenges of that leaderboard are decided by it.
	 */
	static void scored(GameServer server, Map<String, String> p, GameServer.Score score) {
		for (Challenge c : server.challenges) {
			for (Opponent o : c.opponents) {
				if (o.user != score.user || o.status != 0 || !p.get("leaderboard_id").equals(c.definition.get("leaderboard_id"))) {
					continue;
				}
				o.status = 1;
				o.score = score.value;
				o.result = score.value > c.score ? 1 : score.value < c.score ? 2 : 3;
				if (o.result == 1) {
					o.points = c.bid;
				} else if (o.result == 2) {
					o.points = -Math.min(c.bid, Math.max(0, o.user.point));
				}
				o.user.point += o.points;
				c.from.point += c.bid - o.points;
				server.notify(c.from.id, "challenge_completed", o.user.name + " played your challenge.", "user_id",
						o.user.id, "username", o.user.name, "avatar", url(p, "avatar/" + o.user.id), "challenge_id", c.id, "app_id",
						c.definition.get("app_id"));
			}
		}
	}

	private static Challenge find(GameServer server, String id) {
		for (Challenge c : server.challenges) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** The records of the user (user_id) in the app with that status, newest first. */
	private static List<Opponent> opponentsOf(GameServer server, Map<String, String> p, int status) {
		List<Opponent> list = new ArrayList<Opponent>();
		for (Challenge c : server.challenges) {
			for (Opponent o : c.opponents) {
				if (o.user.id.equals(p.get("user_id")) && o.status == status
						&& c.definition.get("app_id").equals(p.get("app_id"))) {
					list.add(0, o);
				}
			}
		}
		return list;
	}

	/** The sender's result: open until every opponent played, then more wins than losses wins. */
	private static int senderResult(Challenge c) {
		int balance = 0;
		for (Opponent o : c.opponents) {
			if (o.status == 0) {
				return 0;
			}
			balance += o.result == 2 ? 1 : o.result == 1 ? -1 : 0;
		}
		return balance > 0 ? 1 : balance < 0 ? 2 : 3;
	}

	private static GameServer.Reply listReply(List<String> items, Map<String, String> p) {
		return ok(obj("total_count", items.size(), "items", arr(page(items, p, PAGE))));
	}

	/** The challenge as ChallengeDetail.fromJson reads it, with more fields (name, value pairs). */
	private static String challengeJson(Challenge c, Map<String, String> p, Object... more) {
		List<Object> kv = new ArrayList<Object>(List.of("id", c.id, "username", c.from.name, "user_id", c.from.id,
				"avatar", url(p, "avatar/" + c.from.id), "message", c.message, "bid_point", c.bid, "score", c.score,
				"has_blob", c.blob != null, "type", challengeType(c)));
		kv.addAll(Arrays.asList(more));
		return obj(kv.toArray());
	}

	/** The definition as AppDefinition.parseDetailed reads it; extra is more JSON members. */
	private static String definitionJson(Map<String, String> def, Map<String, String> p, String extra) {
		String json = obj("id", def.get("id"), "name", def.get("name"), "icon", url(p, "challenges/icon/" + def.get("id")),
				"description", def.getOrDefault("description", ""), "min_point",
				Integer.parseInt(def.getOrDefault("min_point", "0")), "max_point",
				Integer.parseInt(def.getOrDefault("max_point", "0")), "challenge_type", challengeType(def));
		return json.substring(0, json.length() - 1) + extra + "}";
	}

	private static String icon(Challenge c, Map<String, String> p) {
		return url(p, "challenges/icon/" + c.definition.get("id"));
	}

	private static int challengeType(Challenge c) {
		return challengeType(c.definition);
	}

	private static int challengeType(Map<String, String> def) {
		return Integer.parseInt(def.getOrDefault("challenge_type", "0"));
	}

	private static double distance(GameServer.User user, double lat, double lon) {
		return Math.hypot(user.lat - lat, user.lon - lon);
	}
}
