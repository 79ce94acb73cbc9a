package stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's answers for the app catalogue, a user's apps and favourites. The apps, their
 * store catalogues, screenshots and download links are the app and download records of data.tsv;
 * icons and screenshots are plain placeholder images.
 */
final class AppApi {
	/** Apps per page of every app list. */
	static final int PAGE = 5;

	static void register(GameServer server) {
		// A store catalogue: the apps listed in it ("friend": the apps my friends play).
		server.on("apps/store", p -> {
			String catalog = p.get("catalog");
			Set<String> friendApps = new HashSet<String>();
			if ("friend".equals(catalog) && server.me(p) != null) {
				for (String id : server.friendsOf(server.me(p).id)) {
					friendApps.addAll(server.appsOf(server.users.get(id)));
				}
			}
			List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
			for (Map<String, String> app : server.records("app")) {
				if (catalog == null || ("friend".equals(catalog) ? friendApps.contains(app.get("id"))
						: ("," + app.get("catalogs") + ",").contains("," + catalog + ","))) {
					apps.add(app);
				}
			}
			return games(server, apps, server.me(p), p);
		});
		// The apps a user has points in.
		server.on("apps/user", p -> {
			GameServer.User user = server.users.get(p.get("user_id"));
			if (user == null) {
				return GameServer.error(404, "No such user.");
			}
			List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
			for (Map<String, String> app : server.records("app")) {
				if (server.appsOf(user).contains(app.get("id"))) {
					apps.add(app);
				}
			}
			return games(server, apps, user, p);
		});
		// My favourite apps.
		server.on("apps/favorites", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return GameServer.error(404, "No such user.");
			}
			List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
			for (Map<String, String> app : server.records("app")) {
				if (server.favorites.getOrDefault(me.id, new HashSet<String>()).contains(app.get("id"))) {
					apps.add(app);
				}
			}
			return games(server, apps, me, p);
		});
		// The news of an app (of every app when app_id is absent) read: my notices about it.
		server.on("apps/read", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return GameServer.error(404, "No such user.");
			}
			for (GameServer.Notice notice : server.notices) {
				Object appId = notice.params.get("app_id");
				if (notice.userId.equals(me.id) && appId != null
						&& (p.get("app_id") == null || appId.equals(p.get("app_id")))) {
					notice.read = true;
				}
			}
			return GameServer.ok(GameServer.obj());
		});
		server.on("apps/detail", p -> {
			Map<String, String> app = server.record("app", p.get("app_id"));
			if (app == null) {
				return GameServer.error(404, "No such app.");
			}
			String id = app.get("id");
			List<String> shots = new ArrayList<String>();
			for (int i = 0; i < Integer.parseInt(app.getOrDefault("screenshots", "0")); i++) {
				shots.add(GameServer.obj("name", app.get("name") + " " + (i + 1),
						"small", GameServer.url(p, "apps/shot/" + id + "." + i + ".small"),
						"big", GameServer.url(p, "apps/shot/" + id + "." + i + ".big")));
			}
			List<String> downloads = new ArrayList<String>();
			for (Map<String, String> link : server.records("download")) {
				if (id.equals(link.get("app_id"))) {
					String url = link.get("url");
					downloads.add(GameServer.obj("url", url.contains(":") ? url : GameServer.url(p, url),
							"icon", GameServer.url(p, "apps/icon/" + id + "-" + downloads.size()),
							"name", link.getOrDefault("name", ""), "market_name", link.get("market_name"),
							"note", link.getOrDefault("note", ""), "platform", link.getOrDefault("platform", "android")));
				}
			}
			Object price = app.containsKey("price") ? (Object) Double.valueOf(app.get("price")) : null;
			return GameServer.ok(GameServer.obj("app_id", id, "app_name", app.get("name"),
					"app_icon", GameServer.url(p, "apps/icon/" + id), "seller", app.getOrDefault("seller", ""),
					"package_id", app.getOrDefault("package_id", ""), "price", price,
					"price_unit", app.getOrDefault("price_unit", ""), "decription", app.getOrDefault("description", ""),
					"short_decription", app.getOrDefault("short_description", ""),
					"update_notes", app.getOrDefault("update_notes", ""), "platform", app.getOrDefault("platform", "android"),
					"screenshots", GameServer.arr(shots), "downloads", GameServer.arr(downloads)));
		});
		server.on("apps/icon", p -> GameServer.png(GameServer.colorOf(p.get("id")), 48));
		// apps/shot/APP.N.small or .big
		server.on("apps/shot", p -> GameServer.png(GameServer.colorOf(p.get("id").replaceAll("\\.[a-z]+$", "")),
				p.get("id").endsWith(".big") ? 320 : 96));
	}

	/**
	 * A page of apps as the Game parser reads them: favourite and point are the owner's,
	 * my_favorite and my_point the requester's.
	 */
	private static GameServer.Reply games(GameServer server, List<Map<String, String>> apps, GameServer.User owner,
			Map<String, String> p) {
		GameServer.User me = server.me(p);
		List<String> items = new ArrayList<String>();
		for (Map<String, String> app : GameServer.page(apps, p, PAGE)) {
			String id = app.get("id");
			int fans = 0;
			for (Set<String> favorites : server.favorites.values()) {
				fans += favorites.contains(id) ? 1 : 0;
			}
			items.add(GameServer.obj("id", id, "name", app.get("name"), "icon", GameServer.url(p, "apps/icon/" + id),
					"favorite", isFavorite(server, owner, id), "my_favorite", isFavorite(server, me, id),
					"point", Math.max(0, points(server, owner, id)), "my_point", points(server, me, id),
					"favorite_count", fans, "platform", app.getOrDefault("platform", "android")));
		}
		return GameServer.ok(GameServer.obj("total_count", apps.size(), "items", GameServer.arr(items)));
	}

	private static boolean isFavorite(GameServer server, GameServer.User user, String appId) {
		return user != null && server.favorites.getOrDefault(user.id, new HashSet<String>()).contains(appId);
	}

	/** The user's best score in the app's leaderboards, or -1 when they have none there. */
	private static int points(GameServer server, GameServer.User user, String appId) {
		int best = -1;
		for (Map.Entry<String, List<GameServer.Score>> entry : server.scores.entrySet()) {
			Map<String, String> board = server.record("leaderboard", entry.getKey());
			if (appId.equals(board != null ? board.get("app_id") : "rabbits-warrior")) {
				for (GameServer.Score score : entry.getValue()) {
					best = score.user == user ? Math.max(best, score.value) : best;
				}
			}
		}
		return best;
	}
}
