package com.wiyun.game;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;
import com.wiyun.game.model.UserInfo;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SDK's tests share: the stand-in, a fresh session, waiting for replies, and requests
 * sent to the stand-in as another client would.
 */
final class Sdk {
	/**
	 * Every Replies made since the last newSession, kept so newSession can remove them from
	 * EventDispatcher.getInstance(); otherwise an earlier test's counters would go on counting
	 * this test's replies.
	 */
	private static final List<Replies> counters = new ArrayList<Replies>();

	/**
	 * Starts the stand-in once and gives the SDK a logged-out session on this test's app; the
	 * last test's reply counters stop.
	 */
	static GameServer newSession() throws Exception {
		GameServer server = GameServer.ensureStarted();
		for (Replies replies : counters) {
			EventDispatcher.getInstance().removeResultHandler(replies);
		}
		// Cleared only after each counter is detached, so no handler is left registered and none
		// is removed a second time.
		counters.clear();
		GameSession.setContext(RuntimeEnvironment.getApplication());
		// A fresh UserInfo, so no user id or name from the previous test carries over; both login
		// flags are reset with it.
		GameSession.currentUser = new UserInfo();
		GameSession.loggedIn = false;
		GameSession.loggingIn = false;
		return server;
	}

	/**
	 * A session logged in as the user, as after a login.
	 */
	static void logIn(GameServer.User user) {
		// Writes into GameSession.currentUser, so newSession must have run first to give this test
		// its own UserInfo.
		GameSession.currentUser.setUserId(user.id);
		GameSession.currentUser.setUsername(user.name);
		GameSession.loggedIn = true;
	}

	/**
	 * Runs the main looper until the condition holds; replies come on other threads.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give about ten seconds plus looper time. The looper is
		// idled before each check, so tasks already posted to the main thread count before any
		// sleep.
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		// fail throws an AssertionError, so a timeout never returns normally.
		fail("timed out");
	}

	/**
	 * A request to the stand-in as another client sends it; fields are name, value pairs.
	 * Returns the body; a failure status fails the test.
	 */
	static String post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// Fields come in name, value pairs, and an odd count throws at fields[i + 1]. Only the
		// values are URL-encoded: ("device_id", "d 1", "username", "Ann") becomes
		// device_id=d+1&username=Ann.
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + GameServer.PORT + "/" + path).openConnection();
		// With output enabled, HttpURLConnection sends a POST whose body is the form written
		// below.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Checked before reading, because getInputStream throws on an error status; this way the
		// test fails with the path and the code.
		if (c.getResponseCode() >= 300) {
			fail(path + " answered " + c.getResponseCode());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		return body.toString("UTF-8");
	}

	/**
	 * A new user on the stand-in, made by another device; the name gets a unique suffix unless
	 * exact.
	 */
	static GameServer.User createUser(GameServer server, String name, String deviceId) throws Exception {
		String body = post("users/create", "device_id", deviceId, "username", name);
		// Pulls the quoted user_id value out of the JSON reply. The dots do not match line breaks,
		// so the reply must be a single line.
		String id = body.replaceAll(".*\"user_id\":\"([^\"]*)\".*", "$1");
		// Reads server.users under the server's monitor, the same lock the tests take when they
		// read the server's maps.
		synchronized (server) {
			return server.users.get(id);
		}
	}

	/**
	 * Appends a "-" and six characters of a random UUID to the name, and uses a fresh device id,
	 * so tests sharing the one running server never collide. "Bob" becomes "Bob-" followed by six
	 * hex characters.
	 */
	static GameServer.User createUser(GameServer server, String name) throws Exception {
		return createUser(server, name + "-" + UUID.randomUUID().toString().substring(0, 6), "device-" + UUID.randomUUID());
	}

	/**
	 * Counts the replies of a type that the screens have handled. The dispatcher calls the
	 * handler added last first, so make it before the screens it follows.
	 */
	static final class Replies implements ResultHandler {
		private final int type;
		/**
		 * One permit per matching reply that has not been awaited yet; the count starts at zero.
		 */
		private final Semaphore handled = new Semaphore(0);

		Replies(int type) {
			this.type = type;
			// Listed in counters so that the next newSession detaches it.
			counters.add(this);
			EventDispatcher.getInstance().addResultHandler(this);
		}

		public void handle(Response response) {
			if (response.requestType == type) {
				handled.release();
			}
		}

		/**
		 * Waits for the next n replies without running the main looper: what the screens did on
		 * the UI thread for them has not happened yet.
		 */
		void await(int n) throws InterruptedException {
			// Takes all n permits together or fails after ten seconds. Replies beyond n stay as
			// permits for a later await.
			assertTrue("replies", handled.tryAcquire(n, 10, TimeUnit.SECONDS));
		}
	}
}
