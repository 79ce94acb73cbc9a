/*
 * Tests the score and achievement screens on their own, outside the home, against the GameServer
 * from Sdk.newSession. open runs a screen's whole start-up, while openHeld stops once the first
 * reply has been handled so that state can be checked before the UI thread runs. Screens that
 * other screens start are taken from the application's queue of started activities by opened. Rows
 * are compared as the visible texts of each row, with Sdk.waitFor polling and Sdk.Replies counting
 * the replies that were handled. Every controller is kept so tearDown can destroy them newest
 * first.
 */
package com.wiyun.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	private GameServer server;
	/**
	 * Kept in opening order; tearDown reverses it, so a screen goes before the ones opened ahead
	 * of it.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
	}

	@After
	public void tearDown() {
		Collections.reverse(controllers);
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type,
				intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
		controllers.add(controller);
		return controller.get();
	}

	/**
	 * Opens the screen up to its first request and returns once it has handled the reply (counted
	 * by replies, made before it), the UI thread not run since; resume() shows it.
	 */
	private <T extends Activity> ActivityController<T> openHeld(Class<T> type, Intent intent, Sdk.Replies replies)
			throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(type,
				intent.setClass(RuntimeEnvironment.getApplication(), type)).create().start().postCreate(null);
		controllers.add(controller);
		replies.await(1);
		return controller;
	}

	/** The page that the SDK opened last, which must be of the type. */
	private static Intent opened(Class<?> type) {
		// Each call takes one start from the queue; with none queued the intent is null, and the
		// test fails on it.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ScoreList openScores(String leaderboardId) throws Exception {
		ScoreList list = open(ScoreList.class, new Intent().putExtra("leaderboard_id", leaderboardId));
		// Waits until no request is pending and the list has more than two rows, which is past the
		// header rows that come before any score.
		Sdk.waitFor(() -> list.pendingRequests == 0 && rows(list).size() > 2);
		return list;
	}

	/** Taps a tab of the screen and waits until its list is loaded again. */
	private static void tap(ScoreList list, int id) throws Exception {
		list.findViewById(id).performClick();
		Sdk.waitFor(() -> list.pendingRequests == 0);
	}

	/** The rows of the screen's list as drawn: each row's visible texts joined by " | ". */
	private static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		// A screen with no adapter yet yields no rows.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(adapter.getView(i, null, activity.getListView()), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void texts(View view, List<String> into) {
		// Unlike the home tests' reader, a hidden TextView is skipped here, and empty texts still
		// take a place in the join.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	private static String last(ListActivity activity) {
		List<String> rows = rows(activity);
		return rows.get(rows.size() - 1);
	}

	private static void click(ListActivity activity, int position) {
		// No row view is passed; the position doubles as the item id, which is all the screens'
		// item listeners use here.
		activity.getListView().performItemClick(null, position, position);
	}

	/** A row is the ranked player (rank, name) with the score. */
	private static void assertRow(String row, int rank, GameServer.User user, int score) {
		// Only the start ("2. Me | ") and the end (" | 300") are checked; whatever the row shows
		// in between is ignored.
		assertTrue(row, row.startsWith(rank + ". " + user.name + " | ") && row.endsWith(" | " + score));
	}

	private static void submit(String leaderboardId, GameServer.User user, int score) throws Exception {
		// Posts straight to the server as the given user, without going through a screen.
		Sdk.post("scores/submit", "my_id", user.id, "leaderboard_id", leaderboardId, "score", String.valueOf(score));
	}

	/** The user of data.tsv's unlocks with the name, created on first use. */
	private GameServer.User named(String name) throws Exception {
		// The lookup runs under the server lock, so a user who already exists is reused; otherwise
		// a new one is made with the device id "device-" plus the name.
		synchronized (server) {
			if (server.findByName(name) != null) {
				return server.findByName(name);
			}
		}
		return Sdk.createUser(server, name, "device-" + name);
	}

	private void befriend(GameServer.User a, GameServer.User b) {
		synchronized (server) {
			server.makeFriends(a.id, b.id);
		}
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	// ---- the jobs ----

	@Test
	public void dashboardOpensTheLeaderboardsAndALeaderboardItsScores() throws Exception {
		Sdk.logIn(Sdk.createUser(server, "Lea"));
		Dashboard dashboard = open(Dashboard.class, new Intent());
		((GridView) dashboard.findViewById(ViewIds.grid)).performItemClick(null, 0, 0);
		// Clearing the cache makes the list fetch the leaderboards from the server instead of
		// reusing earlier ones.
		LeaderboardCache.cachedLeaderboards = null;
		ActivityController<LeaderboardList> held = openHeld(LeaderboardList.class, opened(LeaderboardList.class),
				new Sdk.Replies(10));
		// The leaderboards go into the list on the UI thread, where the list reads them.
		assertTrue(held.get().leaderboards.isEmpty());
		// Resuming runs the UI thread, and the leaderboards only reach the list then.
		LeaderboardList list = held.resume().visible().get();
		Sdk.waitFor(() -> rows(list).get(0).equals("High scores | The best scores of Rabbits Warrior"));
		// Row 0 opens that leaderboard's scores with its id and name as extras.
		click(list, 0);
		Intent scores = opened(ScoreList.class);
		assertEquals("YOUR_LEADERBOARD_ID", scores.getStringExtra("leaderboard_id"));
		assertEquals("High scores", scores.getStringExtra("leaderboard_name"));
		// Kept for the home's deep link to a leaderboard.
		assertEquals("High scores", LeaderboardCache.find("YOUR_LEADERBOARD_ID").getName());
	}

	@Test
	public void scoreListRanksEachPlayersBestWithMineAndOpensAPlayer() throws Exception {
		// A fresh leaderboard id per test, so only the scores posted here are ranked.
		String lb = "lb-" + UUID.randomUUID();
		GameServer.User me = Sdk.createUser(server, "Me");
		GameServer.User ann = Sdk.createUser(server, "Ann");
		GameServer.User bob = Sdk.createUser(server, "Bob");
		submit(lb, me, 200);
		submit(lb, ann, 500);
		submit(lb, bob, 100);
		// My best comes through the game's path (ScoreSubmitter.submit opens SubmitScore): my name confirmed, sent.
		Sdk.logIn(me);
		PendingScore pending = new PendingScore();
		pending.leaderboardId = lb;
		pending.score = 300;
		// The OK button confirms the name and sends the pending 300, which beats my earlier 200.
		open(SubmitScore.class, new Intent().putExtra("pending_score", pending)).findViewById(ViewIds.okButton).performClick();
		Sdk.waitFor(() -> {
			synchronized (server) {
				return server.scores.get(lb).size() == 4;
			}
		});
		ScoreList list = openScores(lb);
		List<String> rows = rows(list);
		// Seven rows: the "My best score" header, my row, the "Top scores" header, one row per
		// player, and the end row. Only each player's best is ranked: Ann 500 first, my 300
		// second, Bob 100 third, and my 200 is not shown.
		assertEquals(7, rows.size());
		assertEquals("My best score", rows.get(0));
		assertRow(rows.get(1), 2, me, 300);
		assertEquals("Top scores", rows.get(2));
		assertRow(rows.get(3), 1, ann, 500);
		assertRow(rows.get(4), 2, me, 300);
		assertRow(rows.get(5), 3, bob, 100);
		assertEquals("End of the list", rows.get(6));
		// Row 3 is Ann's, so tapping it opens her profile.
		click(list, 3);
		assertEquals(ann.id, opened(UserDashboard.class).getStringExtra("user_id"));
	}

	@Test
	public void achievementListShowsMyUnlocksAndOpensWhoUnlockedOne() throws Exception {
		Sdk.logIn(named("Bramble"));
		Dashboard dashboard = open(Dashboard.class, new Intent());
		((GridView) dashboard.findViewById(ViewIds.grid)).performItemClick(null, 1, 1);
		ActivityController<AchievementList> held = openHeld(AchievementList.class, opened(AchievementList.class),
				new Sdk.Replies(39));
		// The achievements go into the list on the UI thread, where the list reads them.
		assertTrue(held.get().items.isEmpty());
		AchievementList list = held.resume().visible().get();
		// Five achievement rows plus the end row; a locked achievement shows its description and
		// points, while a secret one shows a placeholder name.
		Sdk.waitFor(() -> rows(list).size() == 6);
		List<String> rows = rows(list);
		assertTrue(rows.get(0), rows.get(0).startsWith("First Stone | Unlocked "));
		assertTrue(rows.get(1), rows.get(1).startsWith("Warren Guard | Unlocked "));
		assertTrue(rows.get(2), rows.get(2).startsWith("Warren Hero | Not unlocked yet | Reach level 50. | 50 pts"));
		assertTrue(rows.get(4), rows.get(4).startsWith("Secret achievement | Not unlocked yet"));
		assertEquals("End of the list", rows.get(5));
		// Tapping an achievement opens the list of who unlocked it, passing its id and name.
		click(list, 0);
		Intent accomplishers = opened(AchievementAccomplishers.class);
		assertEquals("rw_first_hit", accomplishers.getStringExtra("achievement_id"));
		assertEquals("First Stone", accomplishers.getStringExtra("achievement_name"));
	}

	@Test
	public void accomplishersPageOpenAPlayerAndFilterToFriends() throws Exception {
		List<String> names = Arrays.asList("Bramble", "Clover", "Thistle", "Hazel", "Fennel", "Sorrel", "Juniper",
				"Rowan", "Willow", "Tansy", "Yarrow", "Burdock");
		List<GameServer.User> users = new ArrayList<GameServer.User>();
		for (String name : names) {
			users.add(named(name));
		}
		Sdk.logIn(users.get(0));
		// Made before the screen opens, so it counts every page reply the screen gets from then
		// on.
		Sdk.Replies pages = new Sdk.Replies(40);
		AchievementAccomplishers activity = open(AchievementAccomplishers.class, new Intent()
				.putExtra("achievement_id", "rw_first_hit").putExtra("achievement_name", "First Stone"));
		// Twelve rows: the header, the first ten players and a "More…" row. Tapping More loads the
		// last two and ends the list, which gives fourteen rows.
		Sdk.waitFor(() -> rows(activity).size() == 12);
		assertEquals("Players who unlocked First Stone", rows(activity).get(0));
		assertEquals("More…", last(activity));
		click(activity, 11);
		Sdk.waitFor(() -> last(activity).equals("End of the list"));
		List<String> rows = rows(activity);
		assertEquals(14, rows.size());
		for (int i = 0; i < names.size(); i++) {
			assertTrue(rows.get(i + 1), rows.get(i + 1).startsWith(names.get(i) + " | Unlocked "));
		}
		// Row 2 is the second name, since the header is row 0.
		click(activity, 2);
		assertEquals(users.get(1).id, opened(UserDashboard.class).getStringExtra("user_id"));

		// Bramble (the logged-in user) befriends Thistle, the third name, so the Friends tab holds
		// the header, Thistle and the end row.
		befriend(users.get(0), users.get(2));
		activity.findViewById(ViewIds.tab2).performClick();
		Sdk.waitFor(() -> rows(activity).size() == 3);
		// The Friends tab leaves me out: only the friend who unlocked it, and the list ends.
		assertTrue(rows(activity).get(1).startsWith("Thistle | "));
		assertEquals("End of the list", last(activity));

		// Back to All before the Friends page came: none of it shows, and the rows change on the UI
		// thread only.
		activity.findViewById(ViewIds.tab2).performClick();
		activity.findViewById(ViewIds.tab1).performClick();
		pages.await(5);
		assertTrue(activity.items.isEmpty());
		shadowOf(getMainLooper()).idle();
		rows = rows(activity);
		assertEquals(12, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith(names.get(0) + " | "));
	}

	// ---- the rules ----

	@Test
	public void eachPeriodRanksTheBestScoreMadeInIt() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		GameServer.User me = Sdk.createUser(server, "Old");
		synchronized (server) {
			server.scores.computeIfAbsent(lb, k -> new ArrayList<GameServer.Score>())
					.add(new GameServer.Score(me, 900, System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		}
		submit(lb, me, 100);
		Sdk.logIn(me);
		ScoreList list = openScores(lb);
		// Today is the default period.
		assertRow(rows(list).get(3), 1, me, 100);
		// All time ranks the old 900 first, while each shorter period ranks today's 100.
		tap(list, ViewIds.period_all);
		assertRow(rows(list).get(3), 1, me, 900);
		for (int period : new int[] { ViewIds.period_week, ViewIds.period_month, ViewIds.period_day }) {
			// Going back to All before each period makes every period tap a change of tab.
			tap(list, ViewIds.period_all);
			tap(list, period);
			// Row 1 is my own best row, which follows the chosen period as well.
			assertRow(rows(list).get(1), 1, me, 100);
		}
	}

	@Test
	public void theFriendsTabRanksMeAndMyFriendsOnly() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		GameServer.User me = Sdk.createUser(server, "Me");
		GameServer.User friend = Sdk.createUser(server, "Friend");
		GameServer.User stranger = Sdk.createUser(server, "Stranger");
		submit(lb, me, 20);
		submit(lb, friend, 10);
		submit(lb, stranger, 30);
		befriend(me, friend);
		Sdk.logIn(me);
		Sdk.Replies scores = new Sdk.Replies(11);
		ScoreList list = openScores(lb);
		// The first await covers the initial list. The second covers the friends' reply, which has
		// been handled but is not yet shown on the UI thread.
		scores.await(1);
		list.findViewById(ViewIds.tab_2).performClick();
		scores.await(1);
		// The scores go into the list on the UI thread, where the list reads them.
		assertTrue(list.scores.isEmpty());
		Sdk.waitFor(() -> list.pendingRequests == 0);
		List<String> rows = rows(list);
		// Six rows: my best header, my row ranked 2 overall (behind Stranger's 30), the "Friends'
		// scores" header, me first with 20, Friend with 10, and the end row. Stranger is left out
		// of the friends' ranking.
		assertEquals(6, rows.size());
		assertRow(rows.get(1), 2, me, 20);
		assertEquals("Friends' scores", rows.get(2));
		assertRow(rows.get(3), 1, me, 20);
		assertRow(rows.get(4), 2, friend, 10);
	}

	@Test
	public void theNearbyTabNeedsALocationAndRanksThePlayersAround() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		GameServer.User me = Sdk.createUser(server, "Here");
		GameServer.User near = Sdk.createUser(server, "Near");
		GameServer.User far = Sdk.createUser(server, "Far");
		submit(lb, me, 10);
		submit(lb, near, 20);
		submit(lb, far, 30);
		// The others' clients tell where they are.
		Sdk.post("scores/nearby", "my_id", near.id, "leaderboard_id", lb, "lat", "48.86", "lon", "2.36");
		Sdk.post("scores/nearby", "my_id", far.id, "leaderboard_id", lb, "lat", "40.71", "lon", "-74.0");
		Sdk.logIn(me);
		Sdk.Replies scores = new Sdk.Replies(11);
		ScoreList list = openScores(lb);
		// Tapped while the friends' scores are on their way, the nearby tab shows none of them.
		list.findViewById(ViewIds.tab_2).performClick();
		list.findViewById(ViewIds.tab_3).performClick();
		// Both replies, Friends and Nearby, are handled; without a location the nearby tab ends
		// with the no-location message.
		scores.await(2);
		Sdk.waitFor(() -> list.pendingRequests == 0);
		assertEquals(list.getString(R.string.scores_no_location), last(list));

		// Granting the permission and giving a last known GPS fix lets the screen read a location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Leaving the tab and coming back makes the nearby tab load again, now with the location.
		tap(list, ViewIds.tab_1);
		tap(list, ViewIds.tab_3);
		List<String> rows = rows(list);
		assertEquals(6, rows.size());
		// From 48.85,2.35 to 48.86,2.36: 0.01° of latitude is about 1.11 km and 0.01° of longitude
		// there about 0.73 km, so the distance is about 1.33 km, shown as "1.3 km away". Far does
		// not appear among the six rows.
		assertTrue(rows.get(3), rows.get(3).startsWith("1. " + near.name) && rows.get(3).endsWith(" | 20 | 1.3 km away"));
		assertTrue(rows.get(4), rows.get(4).startsWith("2. " + me.name));
	}

	@Test
	public void theNextPageLoadsUntilTheListEnds() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		List<GameServer.User> players = new ArrayList<GameServer.User>();
		for (int i = 0; i < 12; i++) {
			players.add(Sdk.createUser(server, "P" + i));
			// P0 to P11 score 120 down to 109, so rank n holds P(n−1) with 121−n points: rank 11
			// is P10 with 110.
			submit(lb, players.get(i), 120 - i);
		}
		Sdk.logIn(Sdk.createUser(server, "Watcher"));
		ScoreList list = openScores(lb);
		// The first page is the header, ten ranks and "More…"; after tapping, the header, twelve
		// ranks and the end row make fourteen.
		assertEquals(12, rows(list).size());
		assertEquals("More…", last(list));
		click(list, 11);
		Sdk.waitFor(() -> rows(list).size() == 14);
		List<String> rows = rows(list);
		assertRow(rows.get(11), 11, players.get(10), 110);
		assertRow(rows.get(12), 12, players.get(11), 109);
		assertEquals("End of the list", rows.get(13));
		// The end row cannot be tapped.
		assertFalse(list.getListAdapter().isEnabled(13));
	}

	@Test
	public void loggedOutTheScoresKeptOnTheDeviceShowBestFirst() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		// The pending scores are saved through ImageManager while logged out and released before
		// the screen opens.
		ImageManager.init(RuntimeEnvironment.getApplication().getFilesDir());
		for (int score : new int[] { 7, 1500 }) {
			PendingScore pending = new PendingScore();
			pending.leaderboardId = lb;
			pending.score = score;
			ImageManager.savePendingScore(pending);
		}
		ImageManager.release();
		GameSession.getCurrentUser().setUsername("Kept");
		ScoreList list = open(ScoreList.class, new Intent().putExtra("leaderboard_id", lb));
		Sdk.waitFor(() -> rows(list).size() == 2);
		// Logged out, the online panel (with its tabs) stays hidden.
		assertEquals(View.GONE, list.findViewById(ViewIds.online_panel).getVisibility());
		// Best first, with the score shown with digit grouping: 1500 appears as "1,500".
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("1. Kept | ") && rows(list).get(0).endsWith(" | 1,500"));
		assertTrue(rows(list).get(1), rows(list).get(1).startsWith("2. Kept | ") && rows(list).get(1).endsWith(" | 7"));
	}

	@Test
	public void loggedOutTheAchievementsComeFromTheGamesFileAndOpenNothing() throws Exception {
		AchievementList list = open(AchievementList.class, new Intent());
		Sdk.waitFor(() -> rows(list).size() == 6);
		assertTrue(rows(list).get(0).startsWith("First Stone | Not unlocked yet"));
		// Logged out, the rows come from the game's own file and are disabled, so a tap starts
		// nothing.
		assertFalse(list.getListAdapter().isEnabled(0));
		click(list, 0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aFailedAccomplishersRequestShowsItsError() throws Exception {
		Sdk.logIn(Sdk.createUser(server, "Curious"));
		open(AchievementAccomplishers.class, new Intent().putExtra("achievement_id", "no-such-achievement"));
		Sdk.waitFor(() -> "No such achievement.".equals(dialogMessage()));
	}

	@Test
	public void aLoginInProgressEndsWithTheKeptScoresOrOnline() throws Exception {
		String lb = "lb-" + UUID.randomUUID();
		GameServer.User me = Sdk.createUser(server, "Late");
		submit(lb, me, 42);
		// The screen opens while a login is under way and waits for its outcome.
		GameSession.loggingIn = true;
		ScoreList list = open(ScoreList.class, new Intent().putExtra("leaderboard_id", lb));
		View panel = list.findViewById(ViewIds.online_panel);
		// The own profile fetched while logged out logs in; an unknown user fails.
		GameSession.getCurrentUser().setUserId("no-such-user");
		// A failed refresh ends the login, and the online panel is hidden.
		ApiRequests.refreshUser("no-such-user");
		Sdk.waitFor(() -> panel.getVisibility() == View.GONE);
		GameSession.getCurrentUser().setUserId(me.id);
		ApiRequests.refreshUser(me.id);
		// After the successful refresh the panel shows: my best header, my row, top header, me
		// ranked first with 42, and the end row make five.
		Sdk.waitFor(() -> panel.getVisibility() == View.VISIBLE && rows(list).size() == 5);
		assertRow(rows(list).get(3), 1, me, 42);
	}
}
