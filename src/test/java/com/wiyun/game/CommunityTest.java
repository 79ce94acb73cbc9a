/*
 * Drives the community screens under Robolectric against a fresh stub GameServer in which a fan
 * user is logged in and a second user posts. Each test first sets up server state: it posts topics
 * and replies through Sdk.post or adds a favorite directly. It then opens a screen, either from
 * the Dashboard grid or with an Intent, and polls with Sdk.waitFor until the view tagged
 * wiyun_progress is gone and the rows show the expected text. Navigation is checked by taking the
 * next started Intent and opening that class with it, so later steps run on the screen the app
 * really started. Reads of the server's collections happen inside synchronized(server).
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import stub.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fan club, the topic board, composing topics and replies, and a topic's posts.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	/**
	 * App id of the screens opened from the Dashboard; the fan-club strings for it are formatted
	 * with the name "Rabbits Warrior".
	 */
	private static final String GAME = "rabbits-warrior";
	private GameServer server;
	private GameServer.User me;
	private GameServer.User other;
	/**
	 * Every controller opened by open() is kept here so tearDown can take it down; otherwise
	 * activities would stay resumed after their test.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
		me = Sdk.createUser(server, "Fan");
		other = Sdk.createUser(server, "Poster");
		Sdk.logIn(me);
		// Clears the latest dialog so getLatestAlertDialog and dialogMessage never see a dialog
		// from an earlier test.
		ShadowAlertDialog.reset();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers) {
			// Takes each activity through the rest of the lifecycle in order, ending with destroy.
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Copies the Intent and points it at cls, so an Intent taken from getNextStartedActivity
		// keeps its extras and an empty Intent still launches the class; setup() brings the
		// activity to resumed before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(cls,
				new Intent(intent).setClass(RuntimeEnvironment.getApplication(), cls)).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** The screen that the last navigation started, opened with its Intent. */
	private <T extends Activity> T follow(Class<T> cls) {
		// Takes the oldest start that no earlier call has consumed; if nothing was started, the
		// result is null and the next line throws.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return open(cls, intent);
	}

	/** Opens the game's own Dashboard (as HomeV3's app tab does) and taps the module's cell. */
	private <T extends Activity> T fromDashboard(int module, Class<T> cls) throws Exception {
		Dashboard dashboard = open(Dashboard.class, new Intent());
		GridView grid = (GridView) dashboard.findViewById(R.id.grid);
		int position = 0;
		// Scans enabledItems for the module id to find its grid cell; a module that is not enabled
		// runs off the array and fails the test.
		while (dashboard.enabledItems[position] != module) {
			position++;
		}
		final int cell = position;
		// Grid children exist only after layout, so the test waits for the cell; getChildAt would
		// return null before that.
		Sdk.waitFor(() -> grid.getChildCount() > cell);
		// Passes the module value as the item id.
		grid.performItemClick(grid.getChildAt(cell), cell, module);
		return follow(cls);
	}

	private static String topic(String appId, GameServer.User by, String title) throws Exception {
		String body = Sdk.post("topics/post", "device_id", "d", "my_id", by.id, "app_id", appId, "title", title, "content",
				"About " + title);
		// The greedy regex keeps the value of the last "id" field in the reply, so
		// {"topic":{"id":"t7"}} gives t7; a reply with no "id" field is returned whole.
		return body.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
	}

	private static void reply(GameServer.User by, String topicId, String content) throws Exception {
		Sdk.post("topics/reply", "device_id", "d", "my_id", by.id, "topic_id", topicId, "content", content);
	}

	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		// Returns null for a missing or non-VISIBLE view, so an assert can tell a hidden label
		// from an empty one.
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static String text(ListView list, int row, int id) {
		// getChildAt counts laid-out children, so row matches a position only while the list is at
		// its top; null before layout lets waitFor keep polling.
		View view = list.getChildAt(row);
		return view == null ? null : text(view, id);
	}

	/** The text of a row that is one TextView. */
	private static String row(ListView list, int row) {
		// Builds a fresh row from the adapter rather than reading a laid-out child, so rows that
		// are off screen can be read too.
		return ((TextView) list.getAdapter().getView(row, null, list)).getText().toString();
	}

	private static boolean idle(Activity activity) {
		// A screen counts as idle once no view tagged wiyun_progress is in its content; tests pair
		// this with a content check so they never read a list mid-load.
		return activity.findViewById(android.R.id.content).findViewWithTag("wiyun_progress") == null;
	}

	private static void tap(ListView list, int row) {
		// The row index is passed both as the position and as the id.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** The titles of the context menu that a long press on the row opens. */
	private static List<String> menu(ListView list, int row) {
		list.getChildAt(row).performLongClick();
		return menuTitles();
	}

	private static List<String> menuTitles() {
		// The menu dialog's items are MenuItems, in the order the menu shows them.
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(String.valueOf(((MenuItem) items.getItem(i)).getTitle()));
		}
		return titles;
	}

	private static void choose(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the assert message, so a missing item names itself in the failure.
		int index = menuTitles().indexOf(title);
		assertTrue(title, index >= 0);
		shadowOf(dialog).clickOnItem(index);
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null unless a dialog is showing, so a dismissed dialog's text is never read.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	private boolean fan(String appId) {
		synchronized (server) {
			// getOrDefault with a new empty set makes a user with no favorites count as not a fan.
			return server.favorites.getOrDefault(me.id, new HashSet<String>()).contains(appId);
		}
	}

	private static String uid() {
		// Eight characters of a random UUID give each test its own app id or title, so rows from
		// other tests don't match.
		return UUID.randomUUID().toString().substring(0, 8);
	}

	// ---- the jobs ----

	@Test
	public void fanClubFromTheDashboardLeavesJoinsAndShares() throws Exception {
		// Makes the user a fan before the screen loads, so row 1 first offers to leave.
		synchronized (server) {
			server.favorites.computeIfAbsent(me.id, k -> new HashSet<String>()).add(GAME);
		}
		// Module 6 is looked up in enabledItems; the cell's tap is expected to start FanClub.
		FanClub club = fromDashboard(6, FanClub.class);
		ListView list = club.getListView();
		String join = club.getString(R.string.join_fan_club, "Rabbits Warrior");
		String leave = club.getString(R.string.leave_fan_club, "Rabbits Warrior");
		Sdk.waitFor(() -> idle(club) && leave.equals(row(list, 1)));
		tap(list, 1);
		// Row 1 toggles membership: after leaving, it offers to join and the server holds no
		// favorite.
		Sdk.waitFor(() -> idle(club) && join.equals(row(list, 1)));
		assertFalse(fan(GAME));
		tap(list, 1);
		Sdk.waitFor(() -> idle(club) && leave.equals(row(list, 1)));
		assertTrue(fan(GAME));
		tap(list, 0);
		// Row 0 starts ShareGame with the game's app id.
		assertEquals(GAME, follow(ShareGame.class).getIntent().getStringExtra("app_id"));
	}

	@Test
	public void topicListFromTheDashboardShowsTheBoardAndOpensTopicsAndComposing() throws Exception {
		String title = "Board " + uid();
		String id = topic(GAME, other, title);
		TopicList topics = fromDashboard(4, TopicList.class);
		ListView list = topics.getListView();
		// The topic posted by the other user is newest, so it shows at row 0.
		Sdk.waitFor(() -> idle(topics) && title.equals(text(list, 0, R.id.title_text)));
		// The author line starts with "by <name>, " and goes on past it.
		assertTrue(text(list, 0, R.id.name_text).startsWith("by " + other.name + ", "));
		tap(list, 0);
		PostList posts = follow(PostList.class);
		assertEquals(id, posts.getIntent().getStringExtra("topic_id"));
		// PostList receives the topic id as an extra and shows the topic title as its activity
		// title.
		assertEquals(title, posts.getTitle().toString());
		// The topic list's ok_button starts ComposeTopic.
		topics.findViewById(R.id.ok_button).performClick();
		follow(ComposeTopic.class);
	}

	@Test
	public void composeTopicPostsAndTheNewTopicShowsInTheList() throws Exception {
		String app = "app-" + uid();
		// A fresh app id has no topics, so row 0 is the placeholder whose tap starts composing.
		TopicList topics = open(TopicList.class, new Intent().putExtra("app_id", app));
		ListView list = topics.getListView();
		Sdk.waitFor(() -> idle(topics));
		tap(list, 0); // "no topics yet: tap here"
		ComposeTopic compose = follow(ComposeTopic.class);
		compose.findViewById(R.id.button_3).performClick();
		((EditText) compose.findViewById(R.id.edit_text_1)).setText(" Fire ");
		((EditText) compose.findViewById(R.id.edit_text_2)).setText("More fire, please.");
		compose.findViewById(R.id.button_5).performClick();
		// Sending finishes the compose screen; the topic list then reloads with the new topic
		// first.
		Sdk.waitFor(compose::isFinishing);
		Sdk.waitFor(() -> idle(topics) && "Fire".equals(text(list, 0, R.id.title_text)));
		assertEquals(topics.getString(R.string.topic_idea), text(list, 0, R.id.label));
		assertTrue(text(list, 0, R.id.name_text).startsWith("by " + me.name + ", "));
	}

	@Test
	public void composeReplyFromAPostSendsAndTheListsShowIt() throws Exception {
		String app = "app-" + uid();
		String id = topic(app, other, "Ask");
		TopicList topics = open(TopicList.class, new Intent().putExtra("app_id", app));
		ListView list = topics.getListView();
		// The tap waits only for the row, not for idle.
		Sdk.waitFor(() -> "Ask".equals(text(list, 0, R.id.title_text)));
		tap(list, 0);
		PostList posts = follow(PostList.class);
		// One child: the topic's opening post, with no replies yet.
		Sdk.waitFor(() -> idle(posts) && posts.getListView().getChildCount() == 1);
		tap(posts.getListView(), 0);
		choose(posts.getString(R.string.reply));
		ComposeReply compose = follow(ComposeReply.class);
		// ComposeReply's label is the topic string, a colon and the title of the topic being
		// answered.
		assertEquals(compose.getString(R.string.topic) + ": Ask", text(compose.getWindow().getDecorView(), R.id.label));
		((EditText) compose.findViewById(R.id.edit_text_1)).setText("Here is how.");
		compose.findViewById(R.id.button_1).performClick();
		Sdk.waitFor(compose::isFinishing);
		// After sending, PostList reloads and the reply sits at row 1, below the opening post.
		Sdk.waitFor(() -> idle(posts) && "Here is how.".equals(text(posts.getListView(), 1, R.id.message_text)));
		assertEquals(me.name, text(posts.getListView(), 1, R.id.name_text));
		// The topic list behind it refreshes too; its date line names the last replier.
		Sdk.waitFor(() -> idle(topics) && text(list, 0, R.id.date_text) != null);
		assertTrue(text(list, 0, R.id.date_text).startsWith("last reply by " + me.name));
		// The server holds a comment_new_reply notice for the topic's author that carries the
		// topic id.
		synchronized (server) {
			assertTrue(server.notices.stream().anyMatch(n -> n.userId.equals(other.id)
					&& n.type.equals("comment_new_reply") && id.equals(n.params.get("topic_id"))));
		}
	}

	@Test
	public void postListRepliesToAFloorAndOpensTheAuthorsProfile() throws Exception {
		String app = "app-" + uid();
		String id = topic(app, other, "Floors");
		reply(other, id, "first");
		reply(me, id, "second");
		PostList posts = open(PostList.class, new Intent().putExtra("app_id", app).putExtra("topic_id", id)
				.putExtra("topic_title", "Floors"));
		ListView list = posts.getListView();
		// Three rows: the opening post and the two replies.
		Sdk.waitFor(() -> idle(posts) && list.getChildCount() == 3);
		assertEquals("Floors", text(list, 0, R.id.title_text));
		// Floor numbers follow the row, so the second reply at row 2 is #2.
		assertEquals("#2", text(list, 2, R.id.label));
		tap(list, 2);
		// Tapping a reply offers these literal titles in this order.
		assertEquals(List.of("Reply", "Reply to #2", "View profile", "Star this topic"), menuTitles());
		choose("Reply to #2");
		Intent quote = follow(ComposeReply.class).getIntent();
		assertEquals(app, quote.getStringExtra("app_id"));
		assertEquals(id, quote.getStringExtra("id"));
		// Quoting sends the topic id under "id" and prefills the content with "Re #2: ".
		assertEquals("Re #2: ", quote.getStringExtra("content"));
		// A long press on row 1, the other user's reply, opens the same menu; View profile starts
		// UserDashboard for that reply's author.
		menu(list, 1);
		choose("View profile");
		Intent profile = follow(UserDashboard.class).getIntent();
		assertEquals(other.id, profile.getStringExtra("user_id"));
		assertEquals(other.name, profile.getStringExtra("username"));
	}

	// ---- the rules they rest on ----

	@Test
	public void emptyContentOnlyShowsAToast() throws Exception {
		ComposeTopic topic = open(ComposeTopic.class, new Intent().putExtra("app_id", "app-" + uid()));
		((EditText) topic.findViewById(R.id.edit_text_1)).setText("Title only");
		((EditText) topic.findViewById(R.id.edit_text_2)).setText("   ");
		topic.findViewById(R.id.button_5).performClick();
		assertEquals(topic.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(idle(topic));
		// Reset so the next check cannot pass on the first toast.
		ShadowToast.reset();
		// The reply screen is opened with only an id and a title, and nothing is typed.
		ComposeReply reply = open(ComposeReply.class, new Intent().putExtra("id", "1").putExtra("title", "T"));
		reply.findViewById(R.id.button_1).performClick();
		assertEquals(reply.getString(R.string.content_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(idle(reply));
		assertFalse(topic.isFinishing() || reply.isFinishing());
	}

	@Test
	public void theTopicListPagesUntilAllAreLoaded() throws Exception {
		String app = "app-" + uid();
		// Twenty-one topics give a first load of 20 rows plus a 21st row that loads more.
		for (int i = 0; i < 21; i++) {
			topic(app, other, "T" + i);
		}
		Sdk.Replies pages = new Sdk.Replies(54);
		TopicList topics = open(TopicList.class, new Intent().putExtra("app_id", app));
		ListView list = topics.getListView();
		Sdk.waitFor(() -> idle(topics) && list.getAdapter().getCount() == 21);
		assertEquals(topics.getString(R.string.more_topics), row(list, 20));
		// A null view at position 20 taps the more row without it having to be laid out.
		list.performItemClick(null, 20, 20);
		// The next page joins the topics on the UI thread, where the list reads them.
		pages.await(2);
		assertEquals(20, topics.topics.size());
		Sdk.waitFor(() -> idle(topics) && topics.topics.size() == 21);
		assertEquals(21, list.getAdapter().getCount());
		// Topics are listed newest first, so T20 through T1 fill the first page and the second
		// page adds T0 at position 20.
		assertEquals("T0", text(list.getAdapter().getView(20, null, list), R.id.title_text));
	}

	@Test
	public void anotherScreensTopicPageIsNotAppended() throws Exception {
		String a = "app-" + uid();
		String b = "app-" + uid();
		topic(a, other, "A0");
		topic(b, other, "B0");
		topic(b, other, "B1");
		// Two lists for different apps load one after the other; the second one's page must not
		// land in the first.
		TopicList first = open(TopicList.class, new Intent().putExtra("app_id", a));
		Sdk.waitFor(() -> idle(first) && first.getListView().getChildCount() == 1);
		TopicList second = open(TopicList.class, new Intent().putExtra("app_id", b));
		Sdk.waitFor(() -> idle(second) && second.getListView().getChildCount() == 2);
		assertEquals(1, first.getListView().getAdapter().getCount());
		assertEquals("A0", text(first.getListView(), 0, R.id.title_text));
	}

	@Test
	public void starsFollowTheTopicTheyWereSetOn() throws Exception {
		String app = "app-" + uid();
		// Posted first, so once Newer is posted it shows at row 1.
		String older = topic(app, other, "Older");
		topic(app, other, "Newer");
		TopicList topics = open(TopicList.class, new Intent().putExtra("app_id", app));
		ListView list = topics.getListView();
		Sdk.waitFor(() -> idle(topics) && list.getChildCount() == 2);
		// On the topic list, a long press offers only the star item.
		assertEquals(List.of(topics.getString(R.string.star_topic)), menu(list, 1));
		choose(topics.getString(R.string.star_topic));
		// Only the starred row shows star_text; row 0 stays without it.
		Sdk.waitFor(() -> idle(topics) && text(list, 1, R.id.star_text) != null);
		assertNull(text(list, 0, R.id.star_text));
		assertEquals(List.of(topics.getString(R.string.unstar_topic)), menu(list, 1));
		// Dismissed so that the latest dialog next is the one opened in PostList.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The topic's posts carry its star; unstarring there unstars it in the list below.
		tap(list, 1);
		PostList posts = follow(PostList.class);
		assertEquals(older, posts.getIntent().getStringExtra("topic_id"));
		Sdk.waitFor(() -> idle(posts) && posts.getListView().getChildCount() == 1);
		assertTrue(menu(posts.getListView(), 0).contains("Unstar this topic"));
		choose("Unstar this topic");
		// Unstarring in PostList updates the topic list's row, though that screen is not in front.
		Sdk.waitFor(() -> idle(posts) && text(list, 1, R.id.star_text) == null);
		assertTrue(menu(posts.getListView(), 0).contains("Star this topic"));
		String mine = Sdk.post("topics/list", "device_id", "d", "my_id", me.id, "app_id", app);
		// The server's own list for the user no longer marks any topic as starred.
		assertFalse(mine.contains("\"starred\":true"));
	}

	@Test
	public void postsComeInPagesOf25() throws Exception {
		String app = "app-" + uid();
		String id = topic(app, other, "Long");
		// Thirty replies at 25 per page make two pages: the first has the opening post and #1 to
		// #25 (26 rows), and the second has #26 to #30 (5 rows).
		for (int i = 1; i <= 30; i++) {
			reply(other, id, "r" + i);
		}
		Sdk.Replies pages = new Sdk.Replies(56);
		PostList posts = open(PostList.class, new Intent().putExtra("app_id", app).putExtra("topic_id", id));
		ListView list = posts.getListView();
		TextView label = (TextView) posts.findViewById(R.id.page_label);
		Sdk.waitFor(() -> idle(posts) && list.getAdapter().getCount() == 26);
		// The pager footer shows because there is more than one page.
		assertEquals(View.VISIBLE, posts.findViewById(R.id.footer).getVisibility());
		assertEquals("1/2", label.getText().toString());
		posts.findViewById(R.id.left_button).performClick();
		// Going left on the first page only shows a toast.
		assertEquals(posts.getString(R.string.first_page), ShadowToast.getTextOfLatestToast());
		posts.findViewById(R.id.right_button).performClick();
		// The page replaces the posts on the UI thread, where the list reads them.
		pages.await(2);
		assertEquals(26, posts.posts.size());
		Sdk.waitFor(() -> idle(posts) && list.getAdapter().getCount() == 5);
		assertEquals("2/2", label.getText().toString());
		assertEquals("#26", text(list, 0, R.id.label));
		assertEquals("r26", text(list, 0, R.id.message_text));
		// Row 4 of the second page is #30.
		tap(list, 4);
		assertTrue(menuTitles().contains("Reply to #30"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		posts.findViewById(R.id.right_button).performClick();
		// Going right on the last page only shows a toast.
		assertEquals(posts.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestsShowTheServersText() throws Exception {
		FanClub club = open(FanClub.class, new Intent().putExtra("app_id", "no-such-app").putExtra("app_name", "X"));
		// A failed load shows the server's error text in an alert dialog.
		Sdk.waitFor(() -> idle(club) && "No such app.".equals(dialogMessage()));
		PostList posts = open(PostList.class, new Intent().putExtra("topic_id", "no-such-topic"));
		Sdk.waitFor(() -> idle(posts) && "No such topic.".equals(dialogMessage()));
		// The current user's id is changed to one the server doesn't know, so posting fails with
		// the server's text and the compose screen stays open.
		GameSession.getCurrentUser().setUserId("no-such-user");
		ComposeTopic compose = open(ComposeTopic.class, new Intent());
		((EditText) compose.findViewById(R.id.edit_text_2)).setText("Hello");
		compose.findViewById(R.id.button_5).performClick();
		Sdk.waitFor(() -> idle(compose) && "No such user.".equals(dialogMessage()));
		assertFalse(compose.isFinishing());
	}
}
