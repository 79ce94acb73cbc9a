/*
 * Drives HomeV3 under Robolectric against the GameServer that Sdk.newSession sets up for each
 * test. Tests seed users, friends, messages and notices through Sdk helpers or by locking the
 * server and changing its fields, then open the home with openHome. Each tab is a container that
 * stacks page windows with the front page last. content, page and view read that front page, and
 * depth counts its pages. Results that arrive off the UI thread are awaited with Sdk.waitFor;
 * idling the main looper runs UI work that was posted. tearDown destroys whichever home controller
 * was opened last.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home (HomeV3) and its pages, against the stand-in: tabs and page stacks, login, ticker,
 * deep links, and the pages' rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class HomeTest {
	/**
	 * The three tab containers that content scans in this order; the home is expected to show
	 * exactly one of them at a time.
	 */
	static final int[] TABS = {R.id.app_container, R.id.my_wiyun_container, R.id.wiyun_container};

	GameServer server;
	/**
	 * Set only by openHome, which overwrites it, so tearDown only destroys the home opened last; a
	 * test that reopens the home destroys the previous one itself.
	 */
	ActivityController<HomeV3> controller;
	HomeV3 home;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the server that newSession returns, and users and notices are
		// created on it afresh.
		server = Sdk.newSession();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the lifecycle down in platform order; the guard skips tests that failed before
			// any home was opened.
			controller.pause().stop().destroy();
		}
	}

	HomeV3 openHome(Intent intent) throws Exception {
		// setClass points whatever intent is passed at HomeV3 and keeps its extras (the deep-link
		// tests rely on this); setup takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(HomeV3.class, intent.setClass(RuntimeEnvironment.getApplication(), HomeV3.class)).setup();
		home = controller.get();
		// Runs the tasks posted while the home was being set up, so the root page of the first tab
		// is in place before the test reads it.
		shadowOf(getMainLooper()).idle();
		return home;
	}

	/** Logged in as a fresh user, the home open at its app tab. */
	GameServer.User openLoggedIn() throws Exception {
		GameServer.User me = Sdk.createUser(server, "Me");
		// Logging in comes before the home opens, so the home starts out logged in instead of
		// logging in by itself.
		Sdk.logIn(me);
		openHome(new Intent());
		return me;
	}

	/** The content of the page in front of the tab that shows (taken out of the page's window). */
	ViewGroup content() {
		for (int id : TABS) {
			ViewGroup tab = home.findViewById(id);
			if (tab.getVisibility() == View.VISIBLE) {
				// Pages are added on top of a tab's stack, so the last child is the page in front.
				// A visible tab whose stack is empty yields null here.
				return (ViewGroup) tab.getChildAt(tab.getChildCount() - 1);
			}
		}
		throw new AssertionError("no tab shows");
	}

	Activity page() {
		// Each page's window is inflated by its own child activity, so the context of its first
		// view is that page activity; the cast fails if the front view belongs to something else.
		return (Activity) content().getChildAt(0).getContext();
	}

	<T extends View> T view(int id) {
		// Searches only the front page, so the same id on a page lower in the stack, or on another
		// tab, is never matched.
		return content().findViewById(id);
	}

	/** The depth of the tab's page stack. */
	int depth(int tab) {
		// One means only the root page is left; zero means the stack was cleared, as after a
		// CLEAR_STACK broadcast for a tab that is not showing.
		return ((ViewGroup) home.findViewById(tab)).getChildCount();
	}

	void click(int id) {
		// Unlike view, this searches the whole home, so it suits the home's own title bar, tab
		// buttons and back and home buttons.
		home.findViewById(id).performClick();
	}

	/** Taps a row of a list or grid page, as its view from the adapter. */
	static void tap(AdapterView<?> list, int position) {
		// Builds a new row view from the adapter (no recycled view) and passes the adapter's own
		// item id, so the page's item listener gets the same arguments a real tap would give. The
		// row view is never attached to the list.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	static void tap(ListActivity page, int position) {
		tap(page.getListView(), position);
	}

	/** The texts of each row of a list or grid, a row's texts joined by " | ". */
	static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is inflated anew, including rows a real list would not yet have laid out
			// on screen.
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	static String texts(View view) {
		if (view instanceof TextView) {
			// A TextView returns its text whatever its visibility, and that covers Buttons and
			// EditTexts as well. A group is looked into only when it is visible.
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = texts(((ViewGroup) view).getChildAt(i));
				// Empty texts are dropped so separators never double: a row holding "Ann", an
				// empty subtitle and "5" reads "Ann | 5".
				if (!t.isEmpty()) {
					sb.append(sb.length() > 0 ? " | " : "").append(t);
				}
			}
		}
		return sb.toString();
	}

	String text(int id) {
		// Reads from the whole home, as click does; it is used for the title bar.
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	// ---- the home ----

	@Test
	public void eachTabHasItsRootAndStackAndBackAndTopWalkIt() throws Exception {
		openLoggedIn();
		assertTrue(page() instanceof Dashboard);
		click(R.id.wiyun_tab);
		assertTrue(page() instanceof WiYun);
		// The Explore root hides the bottom bar; it shows again once a page sits above a root, as
		// checked after SearchUser is pushed.
		assertEquals(View.GONE, home.findViewById(R.id.bottom_bar).getVisibility());
		// Row 6 of Explore opens FindFriends, and its button_2 opens SearchUser, so the stack
		// becomes WiYun, FindFriends, SearchUser: a depth of three.
		tap((ListActivity) page(), 6);
		view(R.id.button_2).performClick();
		assertTrue(page() instanceof SearchUser);
		assertEquals(3, depth(R.id.wiyun_container));
		assertEquals(View.VISIBLE, home.findViewById(R.id.bottom_bar).getVisibility());
		// The title bar takes its text from the page in front.
		assertEquals(page().getTitle(), text(R.id.title_text));
		click(R.id.btn_back);
		assertTrue(page() instanceof FindFriends);
		// Switching tabs keeps each stack as it was: coming back to Explore shows FindFriends
		// again, not the root.
		click(R.id.my_wiyun_tab);
		assertTrue(page() instanceof MyWiYun);
		assertEquals(View.GONE, home.findViewById(R.id.bottom_bar).getVisibility());
		click(R.id.wiyun_tab);
		assertTrue(page() instanceof FindFriends);
		// The home button pops the shown tab down to its root and leaves the other tab's stack at
		// depth one.
		click(R.id.btn_home);
		assertTrue(page() instanceof WiYun);
		assertEquals(1, depth(R.id.wiyun_container));
		assertEquals(1, depth(R.id.app_container));
		// A page that finishes leaves its stack, the root one closes the home (the platform's
		// Activity.finish calls the parent's finishFromChild; Robolectric's does not).
		tap((ListActivity) page(), 6);
		// Finishing the pushed FindFriends uncovers WiYun and leaves the home running; finishing
		// that root then finishes the home itself.
		home.finishFromChild(page());
		assertTrue(page() instanceof WiYun);
		assertFalse(home.isFinishing());
		home.finishFromChild(page());
		assertTrue(home.isFinishing());
	}

	@Test
	public void anotherUsersSessionClearsTheStacksAndExitClosesTheHome() throws Exception {
		openLoggedIn();
		// Kept so the test can tell that, after the stack is cleared, the Dashboard in front is a
		// newly built instance.
		Activity root = page();
		// Grid cell 0 pushes the leaderboards page onto the app tab, and Explore row 6 pushes
		// FindFriends; so both tabs hold two pages before the broadcast.
		tap((GridView) view(R.id.grid), 0);
		click(R.id.wiyun_tab);
		tap((ListActivity) page(), 6);
		click(R.id.app_tab);
		// Broadcasts are delivered through the main looper, so the result is polled rather than
		// read straight away.
		home.sendBroadcast(new Intent("com.wiyun.game.CLEAR_STACK"));
		Sdk.waitFor(() -> depth(R.id.app_container) == 1 && page() instanceof Dashboard && page() != root);
		// The shown tab is rebuilt with a fresh root, while the Explore tab, not showing, is
		// emptied down to no pages at all.
		assertEquals(0, depth(R.id.wiyun_container));
		home.sendBroadcast(new Intent("com.wiyun.game.EXIT"));
		Sdk.waitFor(() -> home.isFinishing());
	}

	/** The lines the ticker shows over a round of its rotation. */
	Set<String> tickerLines() {
		// Takes four samples with four seconds of main-looper time between them. The TreeSet drops
		// repeats and sorts, so toString lists the lines alphabetically whatever order the ticker
		// shows them in.
		TextSwitcher ticker = home.findViewById(R.id.title_switcher);
		Set<String> lines = new TreeSet<String>();
		for (int i = 0; i < 4; i++) {
			String line = ((TextView) ticker.getCurrentView()).getText().toString();
			lines.add(line);
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		}
		return lines;
	}

	@Test
	public void aKnownUserIsLoggedInAndTheTickerShowsTheirCounts() throws Exception {
		GameServer.User me = Sdk.createUser(server, "Me");
		GameServer.User other = Sdk.createUser(server, "Other");
		// Other sends me one friend request and one message. Each also leaves a notice for me (the
		// notices test sees both as rows), which gives "2 new notices" on the ticker.
		Sdk.post("friends/add", "my_id", other.id, "user_id", me.id, "message", "hi");
		Sdk.post("messages/send", "my_id", other.id, "user_id", me.id, "body", "hello");
		// Only the stored user id is set, with no Sdk.logIn, so the home has to log that user in
		// by itself when it opens.
		GameSession.getCurrentUser().setUserId(me.id);
		openHome(new Intent());
		// The Me tab button turns enabled once the login has finished, and the test waits for
		// that.
		Sdk.waitFor(() -> home.myWiYunTabButton.isEnabled());
		assertTrue(GameSession.isLoggedIn());
		assertTrue(home.wiYunTabButton.isEnabled());
		assertEquals(View.GONE, home.progressBar.getVisibility());
		// The counts reach the ticker after the login has finished, so the test samples until all
		// three distinct lines have been seen.
		Sdk.waitFor(() -> tickerLines().size() == 3);
		assertEquals("[1 friend requests, 1 unread messages, 2 new notices]", tickerLines().toString());
	}

	@Test
	public void withoutAKnownUserTheHomeIsOffline() throws Exception {
		// The stored id matches no user on the server, so the home's login fails and it falls back
		// to its offline message.
		GameSession.getCurrentUser().setUserId("no-such-user");
		openHome(new Intent());
		Sdk.waitFor(() -> home.messageView.getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.offline), home.messageView.getText().toString());
		assertFalse(GameSession.isLoggedIn());
		assertFalse(home.myWiYunTabButton.isEnabled());
		assertEquals(View.GONE, home.progressBar.getVisibility());
	}

	@Test
	public void theMenuSearchesListsFriendsAndExitsOnlyWhenLoggedIn() throws Exception {
		GameServer.User me = openLoggedIn();
		// MenuBuilder is the platform's own internal menu class; it lets the activity's menu
		// callbacks add items without a real options menu being shown.
		Menu menu = new MenuBuilder(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(1).isVisible());
		shadowOf(home).clickMenuItem(1);
		assertTrue(page() instanceof SearchUser);
		// Item 1 pushed SearchUser and item 2 pushed the own FriendList onto the app tab:
		// Dashboard, SearchUser, FriendList gives a depth of three.
		shadowOf(home).clickMenuItem(2);
		assertTrue(page() instanceof FriendList);
		assertEquals(me.id, page().getIntent().getStringExtra("user_id"));
		assertEquals(3, depth(R.id.app_container));
		shadowOf(home).clickMenuItem(3);
		assertTrue(home.isFinishing());
		// Changes the login flag directly; preparing the menu again hides the search item while
		// logged out.
		GameSession.loggedIn = false;
		home.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(1).isVisible());
	}

	@Test
	public void theDeepLinksOpenALeaderboardsScoresOrTheLeaderboards() throws Exception {
		// pending_action 2 opens the scores of the leaderboard named by lb_id on top of the
		// Dashboard root, giving a depth of two. No leaderboard with this id was loaded in this
		// test, and the title shows the untitled string.
		openHome(new Intent().putExtra("pending_action", 2).putExtra("lb_id", "lb-deep"));
		assertTrue(page() instanceof ScoreList);
		assertEquals("lb-deep", page().getIntent().getStringExtra("leaderboard_id"));
		assertEquals(home.getString(R.string.untitled_leaderboard), text(R.id.title_text));
		assertEquals(2, depth(R.id.app_container));
		// openHome replaces the controller field, so the previous home is destroyed here or
		// tearDown would never reach it.
		controller.pause().stop().destroy();
		openHome(new Intent().putExtra("pending_action", 3));
		assertTrue(page() instanceof LeaderboardList);
		controller.pause().stop().destroy();
		// Action 1 leaves the home at its plain Dashboard root.
		openHome(new Intent().putExtra("pending_action", 1));
		assertTrue(page() instanceof Dashboard);
	}

	// ---- the dashboard ----

	Activity push(Class<? extends Activity> page, Intent intent) {
		// Goes through the same navigator that pages use, so the page lands on whichever tab is
		// shown. The new front page is read at once, which relies on open having pushed it before
		// returning.
		GameSession.navigator.open(page, intent);
		return page();
	}

	@Test
	public void theGridOpensItsModulesTheOnlineOnesOnceLoggedIn() throws Exception {
		openHome(new Intent());
		// Not logged in: the offline message marks that the home has settled before the grid is
		// read.
		Sdk.waitFor(() -> home.messageView.getVisibility() == View.VISIBLE);
		GridView grid = view(R.id.grid);
		assertEquals("[Leaderboards, Achievements, Challenges, Discussions, Who is playing, Fan club]", rows(grid).toString());
		// Offline, the Challenges cell opens nothing and the depth stays one, while Leaderboards
		// (cell 0) still opens.
		tap(grid, 2);
		assertEquals(1, depth(R.id.app_container));
		tap(grid, 0);
		assertTrue(page() instanceof LeaderboardList);
		// Back returns to the same Dashboard root, so the grid reference held above still points
		// to the grid on screen.
		click(R.id.btn_back);
		GameServer.User me = Sdk.createUser(server, "Me");
		GameSession.getCurrentUser().setUserId(me.id);
		// Fetching the own profile while logged out logs the user in; the Challenges cell turning
		// enabled shows the grid was rebuilt for online use.
		ApiRequests.refreshUser(me.id);
		Sdk.waitFor(() -> grid.getAdapter().getView(2, null, grid).isEnabled());
		tap(grid, 2);
		assertTrue(page() instanceof ChallengeList);
	}

	@Test
	public void anAppsDashboardShowsTheModulesTheServerLists() throws Exception {
		openLoggedIn();
		push(Dashboard.class, new Intent().putExtra("app_id", "quiet-garden").putExtra("app_name", "Quiet Garden"));
		GridView grid = view(R.id.grid);
		// For this app the server lists four modules, so the grid shrinks from six cells to four
		// once the reply is handled.
		Sdk.waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("[Leaderboards, Achievements, Who is playing, Fan club]", rows(grid).toString());
		tap(grid, 3);
		assertTrue(page() instanceof FanClub);
		assertEquals("quiet-garden", page().getIntent().getStringExtra("app_id"));
		// An unknown app id brings up an error dialog, and that dashboard keeps all six default
		// modules.
		push(Dashboard.class, new Intent().putExtra("app_id", "no-such-game"));
		Sdk.waitFor(() -> "No such game.".equals(alertMessage()));
		assertEquals(6, ((GridView) view(R.id.grid)).getAdapter().getCount());
	}

	static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was shown or the latest one was dismissed. String.valueOf turns a
		// missing message into the text "null", which never equals an expected message.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	// ---- the roots of the Me and Explore tabs ----

	@Test
	public void meShowsTheOwnCountsAndEachRowOpensItsPage() throws Exception {
		GameServer.User me = openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		Sdk.post("friends/add", "my_id", other.id, "user_id", me.id, "message", "");
		// Zeroing the last refresh time lets the Me tab fetch the profile again when it opens, so
		// the friend request added after login is counted.
		GameSession.lastProfileRefreshTime = 0;
		click(R.id.my_wiyun_tab);
		MyWiYun page = (MyWiYun) page();
		Sdk.waitFor(() -> rows(page.getListView()).get(1).equals("My friends (1 new)"));
		// "Notices (1 new)" comes from the notice that the friend request left.
		assertEquals("[My profile, My friends (1 new), Notices (1 new), My games, Account settings, Sharing with friends]",
				rows(page.getListView()).toString());
		assertEquals(me.name, ((TextView) view(R.id.name_text)).getText().toString());
		// The pages expected for rows 0 to 5 in order. Rows 0, 1 and 3 pass my own user_id, and
		// the others pass none.
		Class<?>[] pages = {UserDashboard.class, FriendList.class, NoticeList.class, UserAppList.class, ControlPanel.class, GetMostOut.class};
		for (int i = 0; i < pages.length; i++) {
			tap(page, i);
			assertEquals(pages[i], page().getClass());
			assertEquals(i == 0 || i == 1 || i == 3 ? me.id : null, page().getIntent().getStringExtra("user_id"));
			// Going home pops back to the same MyWiYun root, so page still refers to the list that
			// the next tap uses.
			click(R.id.btn_home);
		}
	}

	@Test
	public void exploreRowsOpenTheCataloguesAndFindPeople() throws Exception {
		openLoggedIn();
		click(R.id.wiyun_tab);
		WiYun page = (WiYun) page();
		// Rows 0 to 5 open StoreAppList with these catalog extras in order, row 6 opens
		// FindFriends and row 7 opens SearchUser; back returns to the root each time.
		String[] catalogs = {"featured", "friend", "popular", "recommended", "developer", "five"};
		for (int i = 0; i < 8; i++) {
			tap(page, i);
			assertEquals(i < 6 ? StoreAppList.class : i == 6 ? FindFriends.class : SearchUser.class, page().getClass());
			assertEquals(i < 6 ? catalogs[i] : null, page().getIntent().getStringExtra("catalog"));
			click(R.id.btn_back);
		}
	}

	// ---- a user's profile ----

	UserDashboard profile(GameServer.User user) throws Exception {
		UserDashboard page = (UserDashboard) push(UserDashboard.class, new Intent().putExtra("user_id", user.id).putExtra("username", user.name));
		// text3 holds the level line, and it stays empty until the profile reply has been shown;
		// so a non-empty text marks the profile as loaded.
		Sdk.waitFor(() -> !((TextView) view(R.id.text3)).getText().toString().isEmpty());
		return page;
	}

	@Test
	public void aProfileShowsTheUserAndAsksThemToBeAFriend() throws Exception {
		openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		// The server's fields are changed under its lock, the same lock every test holds when
		// touching the server directly.
		synchronized (server) {
			other.point = 250;
			other.lat = 48.5;
			other.lon = 2.25;
		}
		UserDashboard page = profile(other);
		// For 250 points the page shows Level 3 and "250 points".
		assertEquals("Level 3", ((TextView) view(R.id.text3)).getText().toString());
		assertEquals("250 points", ((TextView) view(R.id.text4)).getText().toString());
		assertEquals("[Friends (0), Games (0), Where on the map]", rows(page.getListView()).toString());
		tap(page, 2);
		// The map row starts an activity outside the home, and its data carries the coordinates as
		// "q=48.5,2.25(" followed by a label.
		assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("q=48.5,2.25("));
		tap(page, 0);
		assertTrue(page() instanceof FriendList);
		assertEquals(other.id, page().getIntent().getStringExtra("user_id"));
		click(R.id.btn_back);
		// For a user who is not a friend, button2 offers to add them; tapping it opens the input
		// panel, and button4 sends the typed message with the request.
		assertEquals("Add friend", ((Button) view(R.id.button2)).getText().toString());
		view(R.id.button2).performClick();
		assertEquals(View.VISIBLE, view(R.id.input_panel).getVisibility());
		((EditText) view(R.id.edit1)).setText("Play with me");
		view(R.id.button4).performClick();
		Sdk.waitFor(() -> ("Your friend request was sent to " + other.name + ".").equals(alertMessage()));
		synchronized (server) {
			// The request is stored on the server with its message and leaves a friends_invite
			// notice for the other user.
			assertTrue(server.invitations.stream().anyMatch(i -> i.to.equals(other.id) && i.message.equals("Play with me")));
			assertTrue(server.notices.stream().anyMatch(n -> n.userId.equals(other.id) && n.type.equals("friends_invite")));
		}
		// button1 on the profile opens the messages with that user.
		view(R.id.button1).performClick();
		assertTrue(page() instanceof MessageList);
		assertEquals(other.id, page().getIntent().getStringExtra("user_id"));
	}

	@Test
	public void aFriendIsRemovedAndAnUnknownUserShowsTheError() throws Exception {
		GameServer.User me = openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		synchronized (server) {
			server.makeFriends(me.id, other.id);
		}
		profile(other);
		assertEquals("Remove friend", ((Button) view(R.id.button2)).getText().toString());
		// For a friend, button2 removes them; a toast confirms it and the button flips back to
		// "Add friend".
		view(R.id.button2).performClick();
		Sdk.waitFor(() -> (other.name + " is no longer your friend.").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Add friend", ((Button) view(R.id.button2)).getText().toString());
		synchronized (server) {
			assertFalse(server.friendsOf(me.id).contains(other.id));
		}
		// An unknown user id ends with the server's error shown in a dialog.
		push(UserDashboard.class, new Intent().putExtra("user_id", "no-such-user").putExtra("username", "Nobody"));
		Sdk.waitFor(() -> "No such user.".equals(alertMessage()));
	}

	// ---- messages with a user ----

	MessageList messages(GameServer.User with) {
		return (MessageList) push(MessageList.class, new Intent().putExtra("user_id", with.id).putExtra("username", with.name));
	}

	@Test
	public void theMessagesWithAUserShowBySideAndOneIsSent() throws Exception {
		GameServer.User me = openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		Sdk.post("messages/send", "my_id", other.id, "user_id", me.id, "body", "first");
		Sdk.post("messages/send", "my_id", other.id, "user_id", me.id, "body", "second");
		ListView list = messages(other).getListView();
		Sdk.waitFor(() -> list.getAdapter().getCount() == 2);
		// Each row starts with the message body followed by " | " and its other texts.
		assertTrue(rows(list).get(0).startsWith("first | "));
		assertTrue(rows(list).get(1).startsWith("second | "));
		((EditText) view(R.id.edit1)).setText("  reply  ");
		view(R.id.button1).performClick();
		Sdk.waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(rows(list).get(2).startsWith("reply | "));
		// My own messages are drawn without a portrait and the other user's with one.
		assertNull(list.getAdapter().getView(2, null, list).findViewById(R.id.portrait));
		assertNotNull(list.getAdapter().getView(1, null, list).findViewById(R.id.portrait));
		assertEquals("", ((EditText) view(R.id.edit1)).getText().toString());
		synchronized (server) {
			// Opening the list marks every message sent to me as read, and sending leaves a
			// messages_received notice for the other user.
			assertTrue(server.messages.stream().allMatch(m -> !m.to.equals(me.id) || m.read));
			assertTrue(server.messages.stream().anyMatch(m -> m.to.equals(other.id) && m.body.equals("reply")));
			assertTrue(server.notices.stream().anyMatch(n -> n.userId.equals(other.id) && n.type.equals("messages_received")));
		}
	}

	@Test
	public void earlierMessagesComeOnRequestAndAnEmptyOneIsNotSent() throws Exception {
		GameServer.User me = openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		for (int i = 1; i <= 12; i++) {
			// Odd i goes from Other to me and even i from me to Other, so m1 to m12 alternate
			// sides and arrive in order.
			Sdk.post("messages/send", "my_id", i % 2 == 0 ? me.id : other.id, "user_id", i % 2 == 0 ? other.id : me.id, "body", "m" + i);
		}
		MessageList page = messages(other);
		ListView list = page.getListView();
		// Only the latest ten come first: the "Earlier messages…" row plus m3 to m12 make eleven
		// rows. Tapping that row loads m1 and m2 and removes it, giving twelve.
		Sdk.waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals("Earlier messages…", rows(list).get(0));
		assertTrue(rows(list).get(1).startsWith("m3 | "));
		tap(page, 0);
		Sdk.waitFor(() -> list.getAdapter().getCount() == 12);
		assertTrue(rows(list).get(0).startsWith("m1 | "));
		assertTrue(rows(list).get(11).startsWith("m12 | "));
		// The input is empty, so a toast asks for a message and nothing is sent.
		view(R.id.button1).performClick();
		assertEquals("Please write a message first.", ShadowToast.getTextOfLatestToast());
	}

	// ---- notices ----

	NoticeList notices() throws Exception {
		click(R.id.my_wiyun_tab);
		// Row 2 of the Me tab opens the notices.
		tap((MyWiYun) page(), 2);
		NoticeList page = (NoticeList) page();
		// The notices page shows a progress view tagged "wiyun_progress" inside its content frame
		// until the first reply is in.
		Sdk.waitFor(() -> view(R.id.content_frame).findViewWithTag("wiyun_progress") == null);
		return page;
	}

	@Test
	public void noticesListAndATapOpensByTypeAndMarksRead() throws Exception {
		GameServer.User me = openLoggedIn();
		GameServer.User other = Sdk.createUser(server, "Other");
		Sdk.post("friends/add", "my_id", other.id, "user_id", me.id, "message", "");
		Sdk.post("messages/send", "my_id", other.id, "user_id", me.id, "body", "hello");
		NoticeList page = notices();
		ListView list = page.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: the message notice is above the friend request made before it.
		assertTrue(rows(list).get(0).startsWith(other.name + " sent you a message. | "));
		assertTrue(rows(list).get(1).startsWith(other.name + " wants to be your friend. | "));
		tap(page, 0);
		assertTrue(page() instanceof MessageList);
		assertEquals(other.id, page().getIntent().getStringExtra("user_id"));
		click(R.id.btn_back);
		// The notice opened through its row is marked read and leaves the list, so only the friend
		// request is left.
		Sdk.waitFor(() -> list.getAdapter().getCount() == 1 && rows(list).get(0).contains("friend"));
		tap(page, 0);
		assertTrue(page() instanceof FriendList);
		// A friends notice opens the friend list on the tab with init_tab_id 2.
		assertEquals(2, page().getIntent().getIntExtra("init_tab_id", 0));
	}

	ContextMenu contextMenu(NoticeList page, int position) {
		// ContextMenuBuilder is the platform's internal context-menu class; the menu info passes
		// the position as the id too, with no target view. The size of the menu tells which
		// actions a row offers.
		ContextMenu menu = new ContextMenuBuilder(page);
		page.onCreateContextMenu(menu, page.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	@Test
	public void noticesComeInPagesAndTheirMenuMarksThemRead() throws Exception {
		GameServer.User me = openLoggedIn();
		synchronized (server) {
			for (int i = 1; i <= 12; i++) {
				server.notify(me.id, "friends_accept", "n" + i, "user_id", me.id, "username", me.name, "avatar", "");
			}
		}
		NoticeList page = notices();
		ListView list = page.getListView();
		// Ten notices come per page: n12 to n3 plus a "More notices…" row at position 10, which
		// has no context menu.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("More notices…", rows(list).get(10));
		assertEquals(0, contextMenu(page, 10).size());
		tap(page, 10);
		// The more row gives way to the rest, n2 and n1, which makes twelve rows with the oldest,
		// n1, last.
		Sdk.waitFor(() -> list.getAdapter().getCount() == 12);
		assertTrue(rows(list).get(11).startsWith("n1 | "));
		ContextMenu menu = contextMenu(page, 11);
		assertEquals(2, menu.size());
		// Item 1 on n1 marks that notice read and removes it, leaving eleven. Item 2 on row 0 then
		// leaves only n2.
		home.onContextItemSelected(menu.findItem(1));
		Sdk.waitFor(() -> list.getAdapter().getCount() == 11);
		home.onContextItemSelected(contextMenu(page, 0).findItem(2));
		Sdk.waitFor(() -> list.getAdapter().getCount() == 1 && rows(list).get(0).startsWith("n2 | "));
		menu = contextMenu(page, 0);
		// With one notice left, the menu offers a single item, and marking it read leaves only the
		// empty-list row, which has no menu.
		assertEquals(1, menu.size());
		home.onContextItemSelected(menu.findItem(1));
		Sdk.waitFor(() -> rows(list).equals(Arrays.asList("You have no notices.")));
		assertEquals(0, contextMenu(page, 0).size());
		synchronized (server) {
			assertTrue(server.notices.stream().allMatch(n -> !n.userId.equals(me.id) || n.read));
		}
	}
}
