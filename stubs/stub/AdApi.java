package stub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's answers for ads, ad images, click records and the stats report.
 */
final class AdApi {
	static void register(GameServer server) {
		// Each requester (the u field: a user, or nobody) gets the ads of data.tsv in turn, so a
		// refresh brings another ad.
		Map<String, Integer> served = new HashMap<String, Integer>();
		server.on("adv/d/", p -> {
			List<Map<String, String>> ads = server.records("ad");
			if (ads.isEmpty()) {
				return GameServer.error(404, "No ads.");
			}
			Map<String, String> ad = ads.get((served.merge(p.getOrDefault("u", ""), 1, Integer::sum) - 1) % ads.size());
			String q = ad.get("q");
			return GameServer.ok(GameServer.obj("p", ad.get("p"), "q", q, "a", 2, "ra", server.nextId(),
					"z", GameServer.url(p, "adv/c"), "m", ad.get("m"), "t", ad.get("t"),
					"c", ad.getOrDefault("c", GameServer.url(p, "adv/p/" + q)),
					"i", GameServer.url(p, "adv/i/" + q)));
		});
		server.on("adv/i", p -> GameServer.png(GameServer.colorOf(p.get("id")), 40));
		// The page a web ad opens.
		server.on("adv/p", p -> {
			Map<String, String> ad = null;
			for (Map<String, String> r : server.records("ad")) {
				ad = r.get("q").equals(p.get("id")) ? r : ad;
			}
			return ad == null ? GameServer.error(404, "No such ad.") : new GameServer.Reply(200,
					("<html><body>" + ad.get("t") + "</body></html>").getBytes(StandardCharsets.UTF_8), "text/html");
		});
		server.on("adv/c", p -> {
			server.adClicks.add(p);
			return GameServer.ok(GameServer.obj());
		});
		server.on("was/r", p -> {
			server.reports.add(p);
			return GameServer.ok(GameServer.obj());
		});
	}
}
