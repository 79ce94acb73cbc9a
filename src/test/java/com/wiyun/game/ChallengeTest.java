/*
 * Robolectric tests that drive the challenge screens against a stub game server. They cover
 * sending a challenge to chosen friends with a bid, the bid checks, the nearby and rival tabs, the
 * received, sent and record lists with paging, the detail screen with its replay download, and
 * download cancellation or failure. setUp gives each test a fresh server session and a logged-in
 * user with 50 points. Helpers create users and friends under the server's lock, post requests as
 * a second device, and open activities whose controllers tearDown closes. Background work is
 * awaited with Sdk.waitFor before any assertion reads its result.
 */
package com.wiyun.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wiyun.game.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import stub.ChallengeApi;
import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
	/**
	 * Definition id used for every send; the tests expect its title to read "Beat my score".
	 */
	private static final String DEF = "beat-my-score";
	private static final String APP = "rabbits-warrior";
	/**
	 * Leaderboard that play() submits scores to and that sendIntent passes for the rival tab.
	 */
	private static final String LB = "YOUR_LEADERBOARD_ID";

	/**
	 * Replaced by newPlayer, so `me` must be re-read from the new server after that call.
	 */
	private GameServer server;
	private GameServer.User me;
	/**
	 * Every controller built by open, or added by hand, is closed in tearDown so no activity
	 * outlives its test.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
		me = user("Chal", 50);
		Sdk.logIn(me);
		// Keeps the session's cached points equal to the server's 50; the client-side point checks
		// (a bid of 60 against 50, the "50" in the bid range) read this value.
		GameSession.getCurrentUser().setPoint(50);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers) {
			// Pause, stop and destroy run in lifecycle order, which Robolectric requires of a
			// resumed activity; the hand-built controller in the download test is resumed before
			// it ends up here.
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs create, start, postCreate, resume and visible, so the returned activity is
		// already laid out and has begun loading.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	private GameServer.User user(String name, int points) throws Exception {
		GameServer.User user = Sdk.createUser(server, name);
		// Server state is only touched under its lock throughout these tests, so this write does
		// not race requests the app makes in the background.
		synchronized (server) {
			user.point = points;
		}
		return user;
	}

	private GameServer.User friend(String name) throws Exception {
		// Friends start at zero points and are linked to whatever `me` is at call time, so in the
		// first test they befriend the new player.
		GameServer.User friend = user(name, 0);
		synchronized (server) {
			server.makeFriends(me.id, friend.id);
		}
		return friend;
	}

	/** Another client sends a challenge (score 100, bid 10); returns its id. */
	private String send(GameServer.User from, byte[] blob, GameServer.User... to) throws Exception {
		// The recipients' ids are joined with commas into the user_ids form value.
		String[] ids = Arrays.stream(to).map(u -> u.id).toArray(String[]::new);
		// Posted as device "other", so the sender need not be the logged-in session; NO_WRAP keeps
		// the Base64 blob free of line breaks in the form value.
		String body = Sdk.post("challenges/send", "device_id", "other", "my_id", from.id, "definition_id", DEF, "message",
				"Beat this", "user_ids", String.join(",", ids), "score", "100", "bid_point", "10", "blob",
				Base64.encodeToString(blob, Base64.NO_WRAP));
		// Pulls challenge_id out of the JSON body; if the pattern does not match, replaceAll
		// returns the whole body unchanged.
		return body.replaceAll(".*\"challenge_id\":\"([^\"]*)\".*", "$1");
	}

	private static void play(GameServer.User user, int score) throws Exception {
		// A score on LB from another device is what settles open challenges in the list and detail
		// tests.
		Sdk.post("scores/submit", "device_id", "other", "my_id", user.id, "leaderboard_id", LB, "score", String.valueOf(score));
	}

	private static Intent sendIntent(String defId, String leaderboardId) {
		// The score is fixed at 120, which the first test finds on the stored challenge; a null
		// leaderboard id hides the rival tab.
		return new Intent().putExtra("def_id", defId).putExtra("score", 120).putExtra("leaderboard_id", leaderboardId);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of a view in a row of the list, as the adapter draws it. */
	private static String row(android.app.ListActivity a, int position, int id) {
		ListView list = a.getListView();
		// A null convertView makes the adapter build a fresh row, so the text reflects the
		// adapter's data even if the ListView has not laid that row out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean loading(Activity a) {
		// Searches the whole content tree for the tagged progress view, so it sees a spinner
		// wherever the screen places it.
		return a.findViewById(android.R.id.content).findViewWithTag("wiyun_progress") != null;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The shadow keeps the last dialog even after it is dismissed; only a showing one counts,
		// so waitFor(dialog() != null) waits for a visible dialog.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private static String s(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static void pickBid(SendChallenge a, int bid) {
		// Skips the BidPicker screen: the started intent is answered directly with RESULT_OK and
		// the bid under "value".
		a.findViewById(R.id.bid_button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("value", bid));
	}

	/** A new player, as Welcome creates one on a new device: logged in with the points they start with. */
	private GameServer.User newPlayer() throws Exception {
		// A new session replaces the server, and the new player is created by clicking through
		// Welcome and LoginOrSwitch as on a fresh device.
		server = Sdk.newSession();
		Welcome welcome = open(Welcome.class, new Intent());
		welcome.findViewById(R.id.login_button).performClick();
		// The login click starts LoginOrSwitch asynchronously, so the test polls until the intent
		// appears before opening it.
		Sdk.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		LoginOrSwitch login = open(LoginOrSwitch.class, shadowOf(welcome).getNextStartedActivity());
		login.findViewById(R.id.button1).performClick();
		Sdk.waitFor(GameSession::isLoggedIn);
		synchronized (server) {
			// Returns the server's record for the id the session logged in with, so later point
			// checks compare against what the server holds.
			return server.users.get(GameSession.getUserId());
		}
	}

	@Test
	public void aNewPlayerPicksTwoFriendsAndABidAndSendsTheBlob() throws Exception {
		me = newPlayer();
		GameServer.User fred = friend("Fred");
		GameServer.User gus = friend("Gus");
		SendChallenge a = open(SendChallenge.class, sendIntent(DEF, LB).putExtra("blob", new byte[] { 1, 2, 3 }));
		Sdk.waitFor(() -> a.getListAdapter().getCount() == 2 && a.getListAdapter().getItem(0) instanceof UserInfo);
		assertEquals("Beat my score", text(a, R.id.name_text));
		// The range shows min 10, max 100 and the new player's START_POINTS.
		assertEquals(s(R.string.bid_range, "10", "100", GameServer.START_POINTS), text(a, R.id.point_text));
		shadowOf(a.getListView()).performItemClick(0);
		// Tapping both rows selects both friends as opponents.
		shadowOf(a.getListView()).performItemClick(1);
		((EditText) a.findViewById(R.id.input_text)).setText("Top this");

		a.findViewById(R.id.bid_button).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		BidPicker picker = open(BidPicker.class, pick);
		// The picker opens showing 10 before the test enters 20.
		assertEquals("10", text(picker, R.id.edit1));
		((EditText) picker.findViewById(R.id.edit1)).setText("20");
		picker.findViewById(R.id.positive_button).performClick();
		// Robolectric does not route results between activities, so the picker's code and intent
		// are handed back to SendChallenge by hand.
		shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Bid: 20", text(a, R.id.bid_button));

		a.findViewById(R.id.ok_button).performClick();
		Sdk.waitFor(a::isFinishing);
		assertEquals(s(R.string.chal_sent), toast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The bid is charged once per opponent: 20 × 2 = 40 off START_POINTS, both in the session
		// and on the server.
		assertEquals(GameServer.START_POINTS - 40, GameSession.getCurrentUser().getPoint());
		synchronized (server) {
			// The newest challenge on the server is the one just sent.
			ChallengeApi.Challenge c = server.challenges.get(server.challenges.size() - 1);
			assertEquals(me, c.from);
			assertEquals("Top this", c.message);
			assertEquals(120, c.score);
			assertEquals(20, c.bid);
			assertArrayEquals(new byte[] { 1, 2, 3 }, c.blob);
			assertEquals(2, c.opponents.size());
			assertTrue(c.opponents.stream().anyMatch(o -> o.user == fred) && c.opponents.stream().anyMatch(o -> o.user == gus));
			assertEquals(GameServer.START_POINTS - 40, me.point);
			// Sending also queues a notice that carries the new challenge's id.
			GameServer.Notice notice = server.notices.get(server.notices.size() - 1);
			assertEquals("challenge_to_user", notice.type);
			assertEquals(c.id, notice.params.get("challenge_id"));
		}
	}

	@Test
	public void bidPickerChecksTheMinimumTheMaximumAndThePoints() {
		Intent intent = new Intent().putExtra("min", 10).putExtra("max", 100);
		BidPicker a = open(BidPicker.class, intent);
		// With no points extra, the picker shows the logged-in user's 50 from setUp.
		assertEquals(s(R.string.bid_range, "10", "100", 50), text(a, R.id.text1));
		EditText input = a.findViewById(R.id.edit1);
		// 5 is under min 10, 150 is over max 100, and 60 fits the range but exceeds the 50 points;
		// each is refused with a toast while the picker stays open.
		String[][] cases = { { "5", s(R.string.bid_too_low) }, { "150", s(R.string.bid_too_high) },
				{ "60", s(R.string.not_enough_points) } };
		for (String[] c : cases) {
			input.setText(c[0]);
			a.findViewById(R.id.positive_button).performClick();
			assertEquals(c[1], toast());
			assertFalse(a.isFinishing());
		}
		// The neutral button finishes with RESULT_OK and a bid of 0.
		a.findViewById(R.id.neutral_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("value", -1));

		BidPicker unlimited = open(BidPicker.class, new Intent().putExtra("min", 10));
		// Without a "max" extra, the upper bound reads no_limit, and 50 (exactly the user's
		// points) is accepted.
		assertEquals(s(R.string.bid_range, "10", s(R.string.no_limit), 50), text(unlimited, R.id.text1));
		((EditText) unlimited.findViewById(R.id.edit1)).setText("50");
		unlimited.findViewById(R.id.positive_button).performClick();
		assertEquals(50, shadowOf(unlimited).getResultIntent().getIntExtra("value", -1));
	}

	@Test
	public void sendChallengeChecksAChosenUserTheMinimumBidAndThePointsForAll() throws Exception {
		GameServer.User ann = friend("Ann");
		friend("Bob");
		SendChallenge a = open(SendChallenge.class, sendIntent(DEF, LB));
		Sdk.waitFor(() -> a.getListAdapter().getCount() == 2 && a.getListAdapter().getItem(0) instanceof UserInfo);
		a.findViewById(R.id.ok_button).performClick();
		// Sending with nobody selected is refused before any bid check.
		assertEquals(s(R.string.no_user_selected), toast());

		// Row order is not tied to creation order, so Ann's position is looked up before deciding
		// which row to untick later.
		int annAt = ((UserInfo) a.getListAdapter().getItem(0)).getUserId().equals(ann.id) ? 0 : 1;
		shadowOf(a.getListView()).performItemClick(0);
		a.findViewById(R.id.ok_button).performClick();
		// One user selected and no bid picked yet, so the send is refused as too low.
		assertEquals(s(R.string.bid_too_low), toast());

		shadowOf(a.getListView()).performItemClick(1);
		pickBid(a, 30);
		a.findViewById(R.id.ok_button).performClick();
		// With two users at 30 each the total is 60, more than the 50 points, and the toast names
		// 60.
		assertEquals(s(R.string.not_enough_points_format, 60), toast());

		// A second tap leaves the user out again.
		shadowOf(a.getListView()).performItemClick(1 - annAt);
		a.findViewById(R.id.ok_button).performClick();
		Sdk.waitFor(a::isFinishing);
		synchronized (server) {
			ChallengeApi.Challenge c = server.challenges.get(server.challenges.size() - 1);
			assertEquals(1, c.opponents.size());
			assertEquals(ann, c.opponents.get(0).user);
		}
	}

	@Test
	public void aFailedSendShowsTheServersReason() throws Exception {
		friend("Cid");
		SendChallenge a = open(SendChallenge.class, sendIntent(DEF, LB));
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) instanceof UserInfo);
		// The session believes in more points than the server holds: the send fails and says why.
		synchronized (server) {
			// The server now holds 5 while the session still says 50, so a bid of 10 passes the
			// client check and is refused by the server.
			me.point = 5;
		}
		shadowOf(a.getListView()).performItemClick(0);
		pickBid(a, 10);
		a.findViewById(R.id.ok_button).performClick();
		Sdk.waitFor(() -> dialog() != null);
		// The server's own message appears in a dialog, and the screen stays open for another try.
		assertEquals("You do not have enough points.", shadowOf(dialog()).getMessage().toString());
		assertFalse(a.isFinishing());
	}

	@Test
	public void nearbyAndRivalTabsListOtherPlayers() throws Exception {
		// A fresh board id and a random latitude between 10 and 60 keep other players out of the
		// two lists, so row 0 is the player set up here.
		String board = "lb-rivals-" + UUID.randomUUID();
		GameServer.User rival = user("Rival", 0);
		Sdk.post("scores/submit", "device_id", "other", "my_id", rival.id, "leaderboard_id", board, "score", "1234");
		double lat = 10 + new Random().nextDouble() * 50;
		GameServer.User near = user("Near", 0);
		Sdk.post("users/nearby", "device_id", "other", "my_id", near.id, "lat", String.valueOf(lat), "lon", "7.5");

		SendChallenge a = open(SendChallenge.class, sendIntent(DEF, board));
		Sdk.waitFor(() -> text(a, R.id.name_text).equals("Beat my score") && !loading(a));
		a.findViewById(R.id.tab_2).performClick();
		// Without the location permission and a known location, the nearby tab shows a single
		// location_unavailable row.
		assertEquals(s(R.string.location_unavailable), row(a, 0, R.id.text1));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(7.5);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		a.findViewById(R.id.tab_1).performClick();
		// Leaving the nearby tab and returning makes it load again, now with the granted
		// permission and the GPS fix at Near's position.
		a.findViewById(R.id.tab_2).performClick();
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) instanceof UserInfo);
		assertEquals(near.name, row(a, 0, R.id.text1));

		a.findViewById(R.id.tab_3).performClick();
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) instanceof UserInfo);
		assertEquals(rival.name, row(a, 0, R.id.text1));
		// The rival's 1234 is shown with grouping as "1,234".
		assertEquals(s(R.string.chal_user_score, "1,234"), row(a, 0, R.id.text2));

		SendChallenge noBoard = open(SendChallenge.class, sendIntent(DEF, null));
		// With no leaderboard id there is nothing to rank rivals by, so the third tab is hidden.
		assertEquals(View.GONE, noBoard.findViewById(R.id.tab_3).getVisibility());
	}

	@Test
	public void challengeListShowsReceivedChallengesAndOpensOne() throws Exception {
		GameServer.User from = user("From", 100);
		String id = send(from, new byte[] { 9 }, me);
		ChallengeList a = open(ChallengeList.class, new Intent().putExtra("app_id", APP));
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) != null);
		// The title joins the definition's title with the sender's name; the next line is the
		// message and the third shows bid 10 and score 100.
		assertEquals("Beat my score from " + from.name, row(a, 0, R.id.text1));
		assertEquals("Beat this", row(a, 0, R.id.text2));
		assertEquals(s(R.string.chal_bid_score_format, 10, "100"), row(a, 0, R.id.text3));
		shadowOf(a.getListView()).performItemClick(0);
		// The click starts its activity through the application, so the intent is read from the
		// application shadow; it carries both the challenge id and app id.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChallengeDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("challenge_id"));
		assertEquals(APP, next.getStringExtra("app_id"));
	}

	@Test
	public void challengeListTabsShowSentResultsAndTheRecordOncePlayed() throws Exception {
		GameServer.User rival = user("Rival", 100);
		send(me, new byte[] { 1 }, rival);
		send(rival, new byte[] { 1 }, me);
		play(rival, 150);
		play(me, 90);
		synchronized (server) {
			assertEquals(30, me.point);
			assertEquals(120, rival.point);
		}

		ChallengeList a = open(ChallengeList.class, new Intent().putExtra("app_id", APP));
		Sdk.waitFor(() -> !loading(a));
		// The first tab holds no challenges here and shows the no-entries row instead.
		assertEquals(s(R.string.chal_no_entries), row(a, 0, R.id.text1));
		a.findViewById(R.id.tab_2).performClick();
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) != null);
		// Sent tab: the definition title with its one opponent, then the bid and score with the
		// result appended.
		assertEquals(s(R.string.chal_to_format, "Beat my score", 1), row(a, 0, R.id.text1));
		assertEquals(s(R.string.chal_bid_score_format, 10, "100") + " · Lost", row(a, 0, R.id.text3));
		a.findViewById(R.id.tab_3).performClick();
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) != null);
		assertEquals("Beat my score from " + rival.name, row(a, 0, R.id.text1));
		assertEquals(s(R.string.chal_bid_score_format, 10, "100") + " · Lost", row(a, 0, R.id.text3));
		a.findViewById(R.id.tab_4).performClick();
		Sdk.waitFor(() -> a.getListAdapter().getItem(0) != null);
		// The record row sums both challenges against this rival: 2 in the second count and 20
		// points on the rival's side, all zero elsewhere.
		assertEquals(s(R.string.chal_versus_format, 0, 2, 0, 0), row(a, 0, R.id.text2));
		assertEquals(s(R.string.chal_versus_points_format, 0, 20), row(a, 0, R.id.text3));
		// The record row is disabled, so tapping it opens nothing.
		assertFalse(a.getListAdapter().isEnabled(0));
	}

	@Test
	public void challengeListPagesUntilAllAreLoaded() throws Exception {
		GameServer.User from = user("Many", 1000);
		for (int i = 0; i < 11; i++) {
			send(from, new byte[] { 1 }, me);
		}
		ChallengeList a = open(ChallengeList.class, new Intent().putExtra("app_id", APP));
		ListAdapter adapter = a.getListAdapter();
		Sdk.waitFor(() -> adapter.getItem(0) != null);
		// The first page holds 10 challenges plus a load-more row at position 10, 11 rows in all.
		assertEquals(11, adapter.getCount());
		assertEquals(s(R.string.chal_load_more), row(a, 10, R.id.text1));
		shadowOf(a.getListView()).performItemClick(10);
		Sdk.waitFor(() -> adapter.getItem(10) != null);
		// Loading the rest replaces the load-more row with the eleventh challenge, so the count
		// stays 11 once everything is loaded.
		assertEquals(11, adapter.getCount());
	}

	@Test
	public void challengeDetailShowsTheResultsAndPlaysTheReplay() throws Exception {
		GameServer.User from = user("From", 100);
		GameServer.User other = user("Other", 0);
		byte[] blob = new byte[10000];
		// A fixed seed fills the 10000 bytes the same way on every run, so the replay bytes can be
		// compared exactly.
		new Random(1).nextBytes(blob);
		String id = send(from, blob, me, other);
		// Only Other plays, and 150 beats the challenge score of 100, so row 1 reads won while row
		// 0 (me) reads not played.
		play(other, 150);

		ChallengeDetail a = open(ChallengeDetail.class, new Intent().putExtra("app_id", APP).putExtra("challenge_id", id));
		Sdk.waitFor(() -> text(a, R.id.title_text).equals("Beat my score"));
		assertEquals(from.name, text(a, R.id.name_text));
		assertEquals("Beat this", text(a, R.id.message_text));
		assertEquals(s(R.string.chal_bid_score_format, 10, "100"), text(a, R.id.point_text));
		assertEquals(me.name, row(a, 0, R.id.text1));
		assertEquals(s(R.string.chal_not_played), row(a, 0, R.id.text2));
		assertEquals(s(R.string.chal_played_format, "150", s(R.string.chal_result_won)), row(a, 1, R.id.text2));

		a.findViewById(R.id.action_button).performClick();
		Intent download = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(DownloadBlob.class.getName(), download.getComponent().getClassName());
		DownloadBlob d = open(DownloadBlob.class, download);
		Sdk.waitFor(d::isFinishing);
		// The download result is passed back by hand, after which the detail broadcasts
		// PLAY_CHALLENGE with the id, definition and the full blob.
		shadowOf(a).receiveResult(download, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.wiyun.game.PLAY_CHALLENGE".equals(i.getAction())).findFirst().get();
		assertEquals(id, play.getStringExtra("challenge_id"));
		assertEquals(DEF, play.getStringExtra("definition_id"));
		assertArrayEquals(blob, play.getByteArrayExtra("blob"));
		assertEquals(s(R.string.chal_blob_received, 10000), toast());
	}

	@Test
	public void downloadBlobShowsProgressAndGivesNoBytesWhenCancelledOrFailed() throws Exception {
		byte[] blob = new byte[10000];
		String id = send(user("Blob", 10), blob, me);
		String url = "http://127.0.0.1:" + GameServer.PORT + "/challenges/blob/" + id;
		DownloadBlob a = open(DownloadBlob.class, new Intent().putExtra("blob_url", url));
		Sdk.waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(10000, shadowOf(a).getResultIntent().getByteArrayExtra("blob").length);
		ProgressBar bar = a.findViewById(R.id.progress_bar);
		// Max and progress both equal the blob's 10000 bytes once the download completes.
		assertEquals(10000, bar.getMax());
		assertEquals(10000, bar.getProgress());
		assertEquals(s(R.string.chal_download_progress, 9, 10), text(a, R.id.label));

		// Cancelled before the download starts: the thread stops at its first chunk.
		ActivityController<DownloadBlob> cancelled = Robolectric.buildActivity(DownloadBlob.class,
				new Intent().putExtra("blob_url", url)).create();
		controllers.add(cancelled);
		cancelled.get().findViewById(R.id.button_1).performClick();
		assertTrue(cancelled.get().isFinishing());
		// Resuming now starts the download thread, which sees the cancel, stops at its first chunk
		// and returns RESULT_CANCELED with no bytes.
		cancelled.start().postCreate(null).resume();
		Sdk.waitFor(() -> shadowOf(cancelled.get()).getResultIntent() != null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled.get()).getResultCode());
		assertNull(shadowOf(cancelled.get()).getResultIntent().getByteArrayExtra("blob"));

		// An unknown blob path fails the download and reports chal_blob_failed under "error".
		DownloadBlob missing = open(DownloadBlob.class, new Intent().putExtra("blob_url", url + "x"));
		Sdk.waitFor(missing::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).getResultCode());
		assertEquals(s(R.string.chal_blob_failed), shadowOf(missing).getResultIntent().getStringExtra("error"));
	}

	@Test
	public void aMissingDefinitionClosesSendChallengeAndAMissingChallengeShowsTheError() throws Exception {
		SendChallenge send = open(SendChallenge.class, sendIntent("no-such-definition", LB));
		// An unknown definition makes the server answer with an error, shown as a dialog.
		Sdk.waitFor(() -> dialog() != null);
		assertEquals("No such challenge.", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button click posts its work to the main looper; idling runs it so the finish happens
		// before the check.
		shadowOf(getMainLooper()).idle();
		assertTrue(send.isFinishing());

		ChallengeDetail detail = open(ChallengeDetail.class, new Intent().putExtra("app_id", APP).putExtra("challenge_id", "none"));
		Sdk.waitFor(() -> dialog() != null);
		assertEquals("No such challenge.", shadowOf(dialog()).getMessage().toString());
		// With no challenge loaded, the action button stays hidden so no download can start.
		assertEquals(View.GONE, detail.findViewById(R.id.action_button).getVisibility());
	}
}
