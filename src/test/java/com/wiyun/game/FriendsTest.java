/*
 * Drives the friend screens under Robolectric against a fresh stub GameServer in which a user
 * called Me is logged in. Helpers build server state through Sdk.post before a screen opens:
 * invitations, accepting them all, and score submits that make a user count as playing. Tests then
 * poll rows rebuilt from the adapter until the expected names show, act by tapping or
 * long-pressing rows and picking from the latest AlertDialog, and check the started Intent or the
 * server's invitations, friends, notices and pending shares. Server state is read inside
 * synchronized(server), and every opened controller is destroyed after its test.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friend screens from their callers: HomeV3's menu opens FriendList and
 * SearchUser, WiYun opens FindFriends, Dashboard opens WhoIsPlaying, which opens ShareGame.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private GameServer server;
	private GameServer.User me;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
		me = Sdk.createUser(server, "Me");
		Sdk.logIn(me);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Extras come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** FriendList of the current user, as HomeV3's menu opens it. */
	private FriendList myFriendList() {
		return open(FriendList.class, "user_id", me.id, "username", me.name);
	}

	/** The texts of the list's rows: a player's name, or the row's text. */
	private static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.getListView());
			TextView name = row.findViewById(R.id.name_text);
			// Player rows give the text of name_text; other rows, such as placeholders and
			// load-more, are a single TextView and give their own text.
			rows.add(String.valueOf(name != null ? name.getText() : ((TextView) row).getText()));
		}
		return rows;
	}

	private static View child(ListActivity activity, int position) {
		// Runs the main looper for 100 ms first, so the laid-out children reflect the data that
		// just arrived.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = activity.getListView();
		// Turns an adapter position into a child index by subtracting the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void click(ListActivity activity, int position) {
		activity.getListView().performItemClick(child(activity, position), position, position);
	}

	/** Chooses an item of the context menu that shows, and returns the items it offered. */
	private static List<String> choose(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// String.valueOf of each adapter item gives the text the menu shows.
			items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
		}
		shadowOf(menu).clickOnItem(items.indexOf(item));
		return items;
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private GameServer.User user(String name) throws Exception {
		return Sdk.createUser(server, name);
	}

	private static void invite(GameServer.User from, GameServer.User to) throws Exception {
		Sdk.post("friends/add", "my_id", from.id, "user_id", to.id, "message", "hi from " + from.name);
	}

	private void befriend(GameServer.User... others) throws Exception {
		for (GameServer.User other : others) {
			invite(other, me);
		}
		// Each user invites Me, then Me accepts all, so every one of them becomes a friend.
		Sdk.post("friends/accept_all", "my_id", me.id);
	}

	private static void play(GameServer.User user) throws Exception {
		Sdk.post("scores/submit", "my_id", user.id, "leaderboard_id", "YOUR_LEADERBOARD_ID", "score", "5");
	}

	private boolean friends(GameServer.User other) {
		synchronized (server) {
			return server.friendsOf(me.id).contains(other.id);
		}
	}

	private boolean invited(GameServer.User from) {
		synchronized (server) {
			// True while an invitation from that user to Me is still on the server.
			return server.invitations.stream().anyMatch(i -> i.from.equals(from.id) && i.to.equals(me.id));
		}
	}

	private static List<String> names(GameServer.User... users) {
		List<String> names = new ArrayList<String>();
		for (GameServer.User user : users) {
			names.add(user.name);
		}
		return names;
	}

	// The own friends, sorted by name without case and accents, with the letter index.
	@Test
	public void friendListSortsFriendsAndIndexesThemByLetter() throws Exception {
		// The names test ordering that ignores case and accents: 7up comes first, alice comes
		// before Bob, and Émile sorts as E, after carl.
		GameServer.User emile = user("Émile"), carl = user("carl"), bob = user("Bob"), alice = user("alice"),
				digit = user("7up");
		befriend(emile, carl, bob, alice, digit);
		FriendList list = myFriendList();
		Sdk.waitFor(() -> rows(list).equals(names(digit, alice, bob, carl, emile)));
		SectionIndexer index = (SectionIndexer) list.getListAdapter();
		// Section 0 takes 7up. D has no friend, so its position falls through to Émile at 4, the
		// same as E.
		int[] expected = {0, 1, 2, 3, 4, 4};
		for (int letter = 0; letter < expected.length; letter++) {
			assertEquals(FriendList.INDEX_LETTERS[letter], expected[letter], index.getPositionForSection(letter));
		}
		// Section 26 lies past every name and also gives 4, the last row.
		assertEquals(4, index.getPositionForSection(26));
		// Émile's row maps back to section 5.
		assertEquals(5, index.getSectionForPosition(4));
		// Row 2 is Bob, and tapping him starts his UserDashboard.
		click(list, 2);
		Intent profile = started();
		assertEquals(UserDashboard.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob.id, profile.getStringExtra("user_id"));
	}

	// The menu acts on the row it was opened for, long-pressed or tapped; accept / reject / all.
	@Test
	public void invitationsAreAcceptedAndRejectedFromTheRowsMenu() throws Exception {
		GameServer.User a = user("a"), b = user("b"), c = user("c"), d = user("d");
		for (GameServer.User from : Arrays.asList(a, b, c, d)) {
			invite(from, me);
		}
		FriendList list = myFriendList();
		// With no friends yet, the friends tab shows only the no_friends_self row.
		Sdk.waitFor(() -> rows(list).equals(Arrays.asList(list.getString(R.string.no_friends_self))));
		list.findViewById(R.id.invitations_tab).performClick();
		Sdk.waitFor(() -> rows(list).equals(names(a, b, c, d)));
		// A long press on c's row, then accept: the row goes away, c becomes a friend and is sent
		// a friends_accept notice.
		child(list, 2).performLongClick();
		choose(list.getString(R.string.accept_invitation));
		Sdk.waitFor(() -> rows(list).equals(names(a, b, d)));
		assertTrue(friends(c));
		synchronized (server) {
			assertTrue(server.notices.stream().anyMatch(n -> n.userId.equals(c.id) && n.type.equals("friends_accept")));
		}
		// A plain tap opens the same menu for a's row; rejecting it leaves neither a friendship
		// nor an invitation.
		click(list, 0);
		choose(list.getString(R.string.reject_invitation));
		Sdk.waitFor(() -> rows(list).equals(names(b, d)));
		assertFalse(friends(a) || invited(a));
		// Accept all, chosen from b's row, also accepts d.
		click(list, 1);
		choose(list.getString(R.string.accept_all_invitations));
		Sdk.waitFor(() -> rows(list).equals(Arrays.asList(list.getString(R.string.no_invitations))));
		assertTrue(friends(b) && friends(d));
	}

	// Invitations come in pages until the total; reject all empties them.
	@Test
	public void invitationsPageUntilTheTotalAndRejectAllEmptiesThem() throws Exception {
		// Twenty-one invitations give 20 rows plus a load-more row.
		for (int i = 0; i < 21; i++) {
			invite(user("inviter" + i), me);
		}
		FriendList list = myFriendList();
		list.findViewById(R.id.invitations_tab).performClick();
		Sdk.waitFor(() -> rows(list).size() == 21);
		assertEquals(list.getString(R.string.friends_load_more), rows(list).get(20));
		// A null view at position 20 taps the load-more row.
		list.getListView().performItemClick(null, 20, 20);
		Sdk.waitFor(() -> !rows(list).contains(list.getString(R.string.friends_load_more)) && rows(list).size() == 21);
		click(list, 0);
		// Reject all, chosen from any row, removes every invitation and creates no friendship.
		choose(list.getString(R.string.reject_all_invitations));
		Sdk.waitFor(() -> rows(list).equals(Arrays.asList(list.getString(R.string.no_invitations))));
		synchronized (server) {
			assertTrue(server.invitations.stream().noneMatch(i -> i.to.equals(me.id)));
			assertTrue(server.friendsOf(me.id).isEmpty());
		}
	}

	// An invitation answered elsewhere: accepting it shows the server's error; one invitation
	// offers no "all" items.
	@Test
	public void acceptingAGoneInvitationShowsTheError() throws Exception {
		GameServer.User a = user("a");
		invite(a, me);
		FriendList list = myFriendList();
		list.findViewById(R.id.invitations_tab).performClick();
		Sdk.waitFor(() -> rows(list).equals(names(a)));
		String id;
		synchronized (server) {
			id = server.invitations.stream().filter(i -> i.from.equals(a.id)).findFirst().get().id;
		}
		// The invitation is rejected on the server after the list has loaded, so the row on screen
		// is stale.
		Sdk.post("friends/reject", "my_id", me.id, "invitation_id", id);
		click(list, 0);
		List<String> items = choose(list.getString(R.string.accept_invitation));
		// With a single invitation, the menu offers only accept and reject.
		assertEquals(Arrays.asList(list.getString(R.string.accept_invitation), list.getString(R.string.reject_invitation)), items);
		Sdk.waitFor(() -> "This invitation is gone.".equals(alertMessage()));
		// The failed accept keeps the row and makes no friendship.
		assertEquals(names(a), rows(list));
		assertFalse(friends(a));
	}

	// WiYun opens FindFriends, whose search button opens SearchUser.
	@Test
	public void findFriendsOpensTheSearch() {
		FindFriends find = open(FindFriends.class);
		find.findViewById(R.id.button_2).performClick();
		assertEquals(SearchUser.class.getName(), started().getComponent().getClassName());
	}

	// An empty keyword only shows a toast; a search lists the players whose name holds it.
	@Test
	public void searchUserFindsPlayersByName() throws Exception {
		GameServer.User found = user("Searched");
		SearchUser search = open(SearchUser.class);
		EditText input = search.findViewById(R.id.input_text);
		input.setText("  ");
		search.findViewById(R.id.ok_button).performClick();
		assertEquals(search.getString(R.string.search_keyword_empty), ShadowToast.getTextOfLatestToast());
		// "Searched" becomes "ARCHED", so the search matches part of a name regardless of case.
		input.setText(found.name.substring(2).toUpperCase());
		search.findViewById(R.id.ok_button).performClick();
		Sdk.waitFor(() -> rows(search).equals(names(found)));
		click(search, 0);
		assertEquals(found.id, started().getStringExtra("user_id"));
	}

	private WhoIsPlaying whoIsPlaying() {
		return open(WhoIsPlaying.class, "app_id", "rabbits-warrior");
	}

	/** The players WhoIsPlaying lists (after its label, own and label rows). */
	private static List<String> players(WhoIsPlaying who) {
		List<String> rows = rows(who);
		// Skips the first three rows: a label, the user's own row and a second label.
		return rows.subList(3, rows.size());
	}

	// The friends who play, then all players, the own entry only once, in its own row.
	@Test
	public void whoIsPlayingListsFriendsThenAllPlayers() throws Exception {
		GameServer.User friend = user("friend"), other = user("other");
		befriend(friend);
		play(me);
		play(friend);
		play(other);
		WhoIsPlaying who = whoIsPlaying();
		Sdk.waitFor(() -> players(who).equals(names(friend)));
		// The user's own entry is row 1, above the player list.
		assertEquals(me.name, rows(who).get(1));
		// The second tab lists all players, friend and other, without repeating the user's own
		// name.
		who.findViewById(R.id.second_tab).performClick();
		Sdk.waitFor(() -> players(who).size() > 1);
		assertTrue(players(who).containsAll(names(friend, other)));
		assertFalse(players(who).contains(me.name));
	}

	// The next page is offered until all players are listed.
	@Test
	public void whoIsPlayingPagesUntilTheTotal() throws Exception {
		GameServer.User[] friends = new GameServer.User[21];
		for (int i = 0; i < friends.length; i++) {
			friends[i] = user("player" + i);
			play(friends[i]);
		}
		befriend(friends);
		WhoIsPlaying who = whoIsPlaying();
		Sdk.waitFor(() -> players(who).size() == 21);
		assertEquals(who.getString(R.string.friends_load_more), players(who).get(20));
		// Position 23 is three header rows plus 20 players, which is the load-more row.
		who.getListView().performItemClick(null, 23, 23);
		Sdk.waitFor(() -> !players(who).contains(who.getString(R.string.friends_load_more)));
		assertTrue(players(who).containsAll(names(friends)));
		assertEquals(21, players(who).size());
	}

	// The reply of a tab left before it came is not added to the tab shown.
	@Test
	public void whoIsPlayingDropsTheLateReplyOfTheOtherTab() throws Exception {
		GameServer.User friend = user("friend"), other = user("other");
		befriend(friend);
		play(friend);
		play(other);
		WhoIsPlaying who = whoIsPlaying();
		Sdk.waitFor(() -> players(who).equals(names(friend)));
		// Switching away and straight back means a reply for the second tab can arrive while the
		// first tab is shown.
		who.findViewById(R.id.second_tab).performClick();
		who.findViewById(R.id.first_tab).performClick();
		Sdk.waitFor(() -> players(who).equals(names(friend)));
		// Runs the looper about every 30 ms, for roughly 300 ms, so any late reply is delivered
		// before the check.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(names(friend), players(who));
	}

	// With no friend playing, the row offers to share the game.
	@Test
	public void whoIsPlayingOffersToShareWhenNoFriendPlays() throws Exception {
		WhoIsPlaying who = whoIsPlaying();
		Sdk.waitFor(() -> players(who).equals(Arrays.asList(who.getString(R.string.no_friends_online))));
		// Position 3 is the first row after the headers, here the no_friends_online row.
		click(who, 3);
		Intent share = started();
		assertEquals(ShareGame.class.getName(), share.getComponent().getClassName());
		assertEquals("rabbits-warrior", share.getStringExtra("app_id"));
	}

	// Logged out, the friends tab's failed load shows the server's error.
	@Test
	public void whoIsPlayingShowsTheErrorOfAFailedLoad() throws Exception {
		Sdk.newSession();
		whoIsPlaying();
		Sdk.waitFor(() -> "No such user.".equals(alertMessage()));
	}

	// Nobody picked: a toast; the picked friend gets the share, the other not.
	@Test
	public void shareGameSendsToThePickedFriendsOnly() throws Exception {
		GameServer.User picked = user("picked"), left = user("left");
		befriend(picked, left);
		ShareGame share = open(ShareGame.class, "app_id", "rabbits-warrior", "app_name", "Rabbits Warrior");
		// Both friends are listed, one row each.
		Sdk.waitFor(() -> rows(share).size() == 2);
		// OK with nobody checked only shows a toast.
		share.findViewById(R.id.ok_button).performClick();
		assertEquals(share.getString(R.string.no_friend_selected), ShadowToast.getTextOfLatestToast());
		int position = rows(share).indexOf(picked.name);
		// Tapping a row checks it; the rebuilt row's checkbox shows the selection.
		click(share, position);
		assertTrue(((CheckBox) share.getListAdapter().getView(position, null, share.getListView())
				.findViewById(R.id.select_check)).isChecked());
		share.findViewById(R.id.ok_button).performClick();
		Sdk.waitFor(() -> String.format(share.getString(R.string.share_sent), "Rabbits Warrior").equals(alertMessage()));
		synchronized (server) {
			// Only the picked friend has one pending share, and only that friend is sent an
			// app_share notice that carries the sender's id.
			assertEquals(1, (int) server.pendingShares.get(picked.id));
			assertNull(server.pendingShares.get(left.id));
			assertTrue(server.notices.stream().anyMatch(n -> n.userId.equals(picked.id) && n.type.equals("app_share")
					&& me.id.equals(n.params.get("user_id"))));
		}
	}
}
