package stub;

import static stub.GameServer.error;
import static stub.GameServer.obj;
import static stub.GameServer.ok;
import static stub.GameServer.url;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's answers for accounts: device login, switching between the device's accounts,
 * password login, unbinding, login details (retrieval), portrait and sharing settings.
 */
final class AccountApi {
	static void register(GameServer server) {
		// Device login answers like the bound users: a free name for a new device, else its users.
		server.on("users/login", server.handlers.get("users/bound"));
		server.on("users/switch", p -> {
			GameServer.User user = server.users.get(p.get("user_id"));
			if (user == null || !bound(server, p).contains(user)) {
				return error(403, "This account is not bound to this device.");
			}
			return ok(obj("session_key", UUID.randomUUID().toString(), "user_id", user.id, "username", user.name,
					"point", user.point, "avatar", url(p, "avatar/" + user.id)));
		});
		server.on("users/password_login", p -> {
			String email = p.getOrDefault("email", "");
			GameServer.User found = null;
			for (GameServer.User user : server.users.values()) {
				if (email.isEmpty() ? user.loginName.equals(p.get("username")) : user.email.equals(email)) {
					found = user;
				}
			}
			if (found == null || !found.password.equals(p.get("password"))) {
				return error(403, "Wrong login name, email or password.");
			}
			if (!bound(server, p).contains(found)) {
				bound(server, p).add(found);
			}
			return ok(server.userJson(found, found, p));
		});
		server.on("users/unbind", p -> {
			if (!bound(server, p).remove(server.users.get(p.get("user_id")))) {
				return error(404, "This account is not bound to this device.");
			}
			return ok(obj());
		});
		server.on("users/sharing", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			me.shareLocation = Boolean.parseBoolean(p.get("share_location"));
			me.shareStatus = Boolean.parseBoolean(p.get("share_status"));
			return ok(obj());
		});
		server.on("users/portrait", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			me.portrait = Base64.getDecoder().decode(p.get("portrait"));
			return ok(obj());
		});
		server.on("users/portrait_remove", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			me.portrait = null;
			return ok(obj());
		});
		server.on("users/retrieval", p -> {
			GameServer.User me = server.me(p);
			if (me == null) {
				return error(404, "No such user.");
			}
			// The code is the current password (MD5): asked for once the user has one.
			if (!me.password.isEmpty() && !me.password.equals(p.get("code"))) {
				return error(403, "The current password is wrong.");
			}
			String loginName = p.getOrDefault("username", "");
			String email = p.getOrDefault("email", "");
			for (GameServer.User other : server.users.values()) {
				if (other != me && (!loginName.isEmpty() && loginName.equals(other.loginName)
						|| !email.isEmpty() && email.equals(other.email))) {
					return error(409, "This login name or email is taken.");
				}
			}
			me.loginName = loginName;
			me.email = email;
			me.password = p.get("password");
			return ok(obj());
		});
	}

	/** The users bound to the requesting device. */
	private static List<GameServer.User> bound(GameServer server, Map<String, String> p) {
		return server.deviceUsers.computeIfAbsent(p.get("device_id"), k -> new ArrayList<GameServer.User>());
	}
}
