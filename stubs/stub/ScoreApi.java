/*
 * Registers leaderboard, score and achievement handlers on a GameServer. Every score list starts
 * from best, which keeps each user's highest score on the leaderboard since the period began
 * (server local time, weeks from Monday) and sorts highest first, with the earlier time winning
 * ties. The friends and nearby views then filter that list, and ranked pages it while taking each
 * rank from the unfiltered list, so a friend shown first may carry rank 7. The nearby view also
 * stores the caller's lat and lon on their user. It keeps only players who share a nonzero
 * location within 50 km, measured with the haversine formula. Achievement unlocks are matched to
 * users by name, and accomplishers sorts the matching unlocks by time before paging.
 */
package stub;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.GameServer.Reply;
import stub.GameServer.Score;
import stub.GameServer.User;

import static stub.GameServer.arr;
import static stub.GameServer.error;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.page;
import static stub.GameServer.png;
import static stub.GameServer.url;

/**
 * The stand-in's answers for leaderboards, scores and achievements. Leaderboards, achievements and
 * who unlocked them (by user name) come from data.tsv; the scores are those submitted
 * (scores/submit), ranked by each user's best in the period.
 */
final class ScoreApi {
	/** Rows in a page of scores, achievements or accomplishers. */
	static final int PAGE = 10;
	/** How far "nearby" reaches, in km. */
	static final double NEARBY_KM = 50;

	static void register(GameServer server) {
		server.on("leaderboards/list", p -> {
			// An app without leaderboards gets an empty list, which the client takes as a failure.
			List<String> items = new ArrayList<String>();
			for (Map<String, String> board : server.records("leaderboard")) {
				if (appOf(p).equals(board.get("app_id"))) {
					items.add(obj("id", board.get("id"), "name", board.get("name"), "description",
							board.getOrDefault("description", "")));
				}
			}
			return ok(obj("items", arr(items)));
		});
		server.on("scores/list", p -> ranked(server, p, best(server, p)));
		server.on("scores/friends", p -> {
			User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			Set<String> friends = server.friendsOf(me.id);
			List<Score> list = best(server, p);
			list.removeIf(s -> s.user != me && !friends.contains(s.user.id));
			return ranked(server, p, list);
		});
		server.on("scores/nearby", p -> {
			// The request carries where the player is now.
			double lat = Double.parseDouble(p.get("lat"));
			double lon = Double.parseDouble(p.get("lon"));
			User me = server.me(p);
			if (me != null) {
				me.lat = lat;
				me.lon = lon;
			}
			List<Score> list = best(server, p);
			list.removeIf(s -> !s.user.shareLocation || (s.user.lat == 0 && s.user.lon == 0)
					|| km(lat, lon, s.user.lat, s.user.lon) > NEARBY_KM);
			return ranked(server, p, list);
		});
		server.on("scores/mine", p -> {
			List<Score> list = best(server, p);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).user == server.me(p)) {
					return ok(scoreJson(server, list.get(i), i + 1, p));
				}
			}
			return ok(obj());
		});
		server.on("achievements/list", p -> {
			List<String> items = new ArrayList<String>();
			for (Map<String, String> a : server.records("achievement")) {
				if (appOf(p).equals(a.get("app_id"))) {
					Map<String, String> unlock = unlock(server, a.get("id"), server.me(p));
					items.add(obj("id", a.get("id"), "name", a.get("name"), "description", a.get("description"),
							"point", Integer.parseInt(a.get("point")), "icon", url(p, "achievements/icon/" + a.get("id")),
							"secret", Boolean.parseBoolean(a.get("secret")), "completed", unlock != null,
							"complete_time", unlock == null ? 0 : Long.parseLong(unlock.get("time"))));
				}
			}
			return ok(obj("total_count", items.size(), "items", arr(page(items, p, PAGE))));
		});
		server.on("achievements/icon", p -> png(GameServer.colorOf(p.get("id")), 48));
		server.on("achievements/accomplishers", p -> accomplishers(server, p, null));
		server.on("achievements/friend_accomplishers", p -> {
			User me = server.me(p);
			return me == null ? error(404, "No such user.") : accomplishers(server, p, me);
		});
	}

	private static String appOf(Map<String, String> p) {
		return p.getOrDefault("app_id", "rabbits-warrior");
	}

	/** When the period (A all time, D today, W this week, M this month) began, in ms. */
	private static long periodStart(String period) {
		ZonedDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
		switch (period == null ? "A" : period) {
		case "D":
			return today.toInstant().toEpochMilli();
		case "W":
			return today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toInstant().toEpochMilli();
		case "M":
			return today.withDayOfMonth(1).toInstant().toEpochMilli();
		default:
			return Long.MIN_VALUE;
		}
	}

	/** Each user's best score of the leaderboard in the period, best first (ties: earlier first). */
	private static List<Score> best(GameServer server, Map<String, String> p) {
		long from = periodStart(p.get("period"));
		Map<User, Score> best = new LinkedHashMap<User, Score>();
		for (Score s : server.scores.getOrDefault(p.get("leaderboard_id"), new ArrayList<Score>())) {
			Score b = best.get(s.user);
			if (s.time >= from && (b == null || s.value > b.value)) {
				best.put(s.user, s);
			}
		}
		List<Score> list = new ArrayList<Score>(best.values());
		list.sort((a, b) -> a.value != b.value ? Integer.compare(b.value, a.value) : Long.compare(a.time, b.time));
		return list;
	}

	/** A page of the list, each score with its rank among all players of the period. */
	private static Reply ranked(GameServer server, Map<String, String> p, List<Score> list) {
		List<Score> all = best(server, p);
		List<String> items = new ArrayList<String>();
		for (Score s : page(list, p, PAGE)) {
			items.add(scoreJson(server, s, all.indexOf(s) + 1, p));
		}
		return ok(obj("total_count", list.size(), "items", arr(items)));
	}

	private static String scoreJson(GameServer server, Score s, int rank, Map<String, String> p) {
		User u = s.user;
		return obj("id", String.valueOf(server.scores.get(p.get("leaderboard_id")).indexOf(s) + 1), "user_id", u.id,
				"username", u.name, "avatar", url(p, "avatar/" + u.id), "score", s.value, "create_time", s.time,
				"lat", u.shareLocation ? u.lat : 0, "lon", u.shareLocation ? u.lon : 0, "rank", rank,
				"status", u.status);
	}

	/** The data.tsv unlock of the achievement by the user, or null. */
	private static Map<String, String> unlock(GameServer server, String achievementId, User user) {
		for (Map<String, String> u : server.records("unlock")) {
			if (user != null && u.get("achievement_id").equals(achievementId) && u.get("username").equals(user.name)) {
				return u;
			}
		}
		return null;
	}

	/** A page of the users who unlocked the achievement, in the order they did; only me and my friends when me is given. */
	private static Reply accomplishers(GameServer server, Map<String, String> p, User me) {
		if (server.record("achievement", p.get("achievement_id")) == null) {
			return error(404, "No such achievement.");
		}
		List<Map<String, String>> unlocks = new ArrayList<Map<String, String>>();
		for (Map<String, String> u : server.records("unlock")) {
			User user = server.findByName(u.get("username"));
			if (u.get("achievement_id").equals(p.get("achievement_id")) && user != null
					&& (me == null || user == me || server.friendsOf(me.id).contains(user.id))) {
				unlocks.add(u);
			}
		}
		unlocks.sort((a, b) -> Long.compare(Long.parseLong(a.get("time")), Long.parseLong(b.get("time"))));
		List<String> items = new ArrayList<String>();
		for (Map<String, String> u : page(unlocks, p, PAGE)) {
			User user = server.findByName(u.get("username"));
			items.add(obj("user_id", user.id, "username", user.name, "point", user.point, "status", user.status,
					"avatar", url(p, "avatar/" + user.id), "complete_time", Long.parseLong(u.get("time"))));
		}
		return ok(obj("total_count", unlocks.size(), "items", arr(items)));
	}

	/** The distance between two places, in km. */
	private static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
