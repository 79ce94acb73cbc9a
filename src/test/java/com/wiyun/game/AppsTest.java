/*
 * Exercises the app screens StoreAppList, UserAppList, AppDetail and FullImageGallery under
 * Robolectric, against a GameServer session made fresh for each test. Every screen is opened
 * through open(), which builds it with setup() and records its controller so tearDown destroys
 * them all. The screens load over the network, so tests poll with Sdk.waitFor until a list count
 * or view text changes. Server state is seeded through Sdk.post and server.notify and read back
 * under the server's lock. Rows and panels are compared as flattened visible text from texts(),
 * and navigation through the next started Intent.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.wiyun.game.widget.Workspace;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app screens: store catalogues, a user's apps and favourites, an app's detail and its
 * screenshots, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class AppsTest {
	private GameServer server;
	/**
	 * One entry per screen opened in a test, so screens stacked on top of each other are all torn
	 * down.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers) {
			controller.pause().stop().destroy();
		}
	}

	/** Opens the screen with the Intent its caller sends: extras as name, value pairs. */
	private <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Extras come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return open(type, intent);
	}

	/**
	 * Used directly when a test already holds the Intent, as gallery() does with the one AppDetail
	 * started.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** The screen that the last action started, checked to be of that type. */
	private static Intent started(Class<?> type) {
		// getNextStartedActivity consumes the oldest unread start. When nothing was started it
		// returns null, and this fails with a NullPointerException.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Before the first load the adapter can be null; returning 0 lets waitFor start polling at
	 * once.
	 */
	private static int count(ListActivity list) {
		ListAdapter adapter = list.getListAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** The visible texts of a list row, joined by '|'. */
	private static String row(ListActivity list, int position) {
		// Passing a null convertView makes the adapter build a fresh row for each call.
		return texts(list.getListAdapter().getView(position, null, list.getListView()));
	}

	/**
	 * Hidden views contribute "", so marks such as "★ Favourite" drop out when not shown. A
	 * separator goes only between non-empty pieces. For example, children "Carrot Catapult", a
	 * hidden mark and "12 fans" give "Carrot Catapult|12 fans". Buttons are TextViews, so their
	 * label is taken whole.
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				sb.append(sb.length() > 0 && !text.isEmpty() ? "|" : "").append(text);
			}
		}
		return sb.toString();
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? texts(view) : "";
	}

	private static void click(ListActivity list, int position) {
		// The item id passed is the position. Idling runs what the click posts, such as opening a
		// context menu or starting a screen.
		list.getListView().performItemClick(null, position, position);
		shadowOf(getMainLooper()).idle();
	}

	/** Picks the item of the context menu that the last tap opened. */
	private static void choose(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
		}
		// The failure message lists the menu's actual items, which helps when a label changes.
		assertTrue(items + " has " + item, items.contains(item));
		shadowOf(menu).clickOnItem(items.indexOf(item));
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	private GameServer.User playerWithScore(String name, int score) throws Exception {
		GameServer.User user = Sdk.createUser(server, name);
		// The score on YOUR_LEADERBOARD_ID is what makes Rabbits Warrior appear among the user's
		// apps with "N points".
		Sdk.post("scores/submit", "device_id", "d", "my_id", user.id, "leaderboard_id", "YOUR_LEADERBOARD_ID",
				"score", String.valueOf(score));
		return user;
	}

	private boolean favorite(GameServer.User user, String appId) {
		synchronized (server) {
			// A user with no favourites has no entry, hence the empty-set default.
			return server.favorites.getOrDefault(user.id, java.util.Set.of()).contains(appId);
		}
	}

	/**
	 * read is set by the server thread, so it is read under the same lock.
	 */
	private boolean read(GameServer.Notice notice) {
		synchronized (server) {
			return notice.read;
		}
	}

	// ---- StoreAppList ----

	@Test
	public void aStoreCatalogueListsItsAppsAndARowOpensTheAppsDetail() throws Exception {
		GameServer.User me = Sdk.createUser(server, "Sam");
		Sdk.logIn(me);
		Sdk.post("apps/favorite", "device_id", "d", "my_id", me.id, "favorite_app_id", "carrot-catapult");
		StoreAppList list = open(StoreAppList.class, "catalog", "developer");
		// The developer catalogue holds two apps. The fan count in row 1 is matched as any number,
		// and the mark shows because of the favourite posted above.
		Sdk.waitFor(() -> count(list) == 2);
		assertEquals("Rabbits Warrior", row(list, 0).split("\\|")[0]);
		assertTrue(row(list, 1), row(list, 1).matches("Carrot Catapult\\|\\d+ fans\\|★ Favourite"));
		click(list, 1);
		Intent detail = started(AppDetail.class);
		assertEquals("carrot-catapult", detail.getStringExtra("app_id"));
		assertEquals("Carrot Catapult", detail.getStringExtra("app_name"));
		// Another catalogue opened on top leaves this one's rows as they were.
		StoreAppList featured = open(StoreAppList.class, "catalog", "featured");
		Sdk.waitFor(() -> count(featured) == 6);
		assertEquals(2, count(list));
	}

	@Test
	public void showMoreLoadsTheNextPageAndTheLastPageEndsIt() throws Exception {
		StoreAppList list = open(StoreAppList.class, "catalog", "featured");
		// The first featured page shows five apps plus a "Show more…" row at position 5.
		Sdk.waitFor(() -> count(list) == 6);
		assertEquals("Show more…", row(list, 5));
		click(list, 5);
		// After the click there are seven rows. Owl Watch now sits at 5 and Pond Hopper at 6, with
		// no "Show more…" row, so the second page was the last.
		Sdk.waitFor(() -> count(list) == 7);
		assertEquals("Pond Hopper", row(list, 6).split("\\|")[0]);
		assertEquals("Owl Watch", row(list, 5).split("\\|")[0]);
	}

	// ---- UserAppList ----

	@Test
	public void myAppsListTheGamesIPlayedAndAMarkMakesOneAFavourite() throws Exception {
		GameServer.User me = playerWithScore("Pia", 120);
		Sdk.logIn(me);
		UserAppList list = open(UserAppList.class, "user_id", me.id, "username", me.name, "avatar_url", "");
		Sdk.waitFor(() -> count(list) == 1);
		assertEquals("Rabbits Warrior|120 points", row(list, 0));
		// Tapping a row in one's own list opens a context menu rather than the detail.
		click(list, 0);
		choose("Add to favourites");
		Sdk.waitFor(() -> row(list, 0).endsWith("|★ Favourite"));
		assertTrue(favorite(me, "rabbits-warrior"));
	}

	@Test
	public void removingAFavouriteClearsItsMarkAndTheFavouritesTabThenHasNone() throws Exception {
		GameServer.User me = playerWithScore("Quin", 30);
		Sdk.post("apps/favorite", "device_id", "d", "my_id", me.id, "favorite_app_id", "rabbits-warrior");
		Sdk.logIn(me);
		UserAppList list = open(UserAppList.class, "user_id", me.id, "username", me.name, "avatar_url", "");
		Sdk.waitFor(() -> count(list) == 1 && row(list, 0).endsWith("|★ Favourite"));
		click(list, 0);
		choose("Remove from favourites");
		Sdk.waitFor(() -> row(list, 0).equals("Rabbits Warrior|30 points"));
		assertFalse(favorite(me, "rabbits-warrior"));
		// button2 switches to the favourites tab. With no favourites it shows one row holding the
		// no_favorite_apps text.
		list.findViewById(R.id.button2).performClick();
		Sdk.waitFor(() -> row(list, 0).equals(list.getString(R.string.no_favorite_apps)));
	}

	@Test
	public void aFavouritesNewsIsMarkedReadAloneOrAllAtOnce() throws Exception {
		GameServer.User me = Sdk.createUser(server, "Rae");
		Sdk.post("apps/favorite", "device_id", "d", "my_id", me.id, "favorite_app_id", "carrot-catapult");
		GameServer.Notice carrot, owl;
		synchronized (server) {
			// Only carrot-catapult is a favourite, so the tab lists one row. "Mark all as read"
			// must still mark the owl-watch notice, which is not in the list.
			carrot = server.notify(me.id, "app_share", "Try this", "app_id", "carrot-catapult");
			owl = server.notify(me.id, "app_share", "And this", "app_id", "owl-watch");
		}
		Sdk.logIn(me);
		UserAppList list = open(UserAppList.class, "user_id", me.id, "username", me.name, "avatar_url", "");
		list.findViewById(R.id.button2).performClick();
		Sdk.waitFor(() -> count(list) == 1 && row(list, 0).startsWith("Carrot Catapult|"));
		click(list, 0);
		choose("Mark as read");
		Sdk.waitFor(() -> read(carrot));
		assertFalse(read(owl));
		click(list, 0);
		choose("Mark all as read");
		Sdk.waitFor(() -> read(owl));
		click(list, 0);
		choose("View app details");
		assertEquals("carrot-catapult", started(AppDetail.class).getStringExtra("app_id"));
	}

	@Test
	public void anotherUsersAppsShowTheOwnerAndAGameINeverPlayedOpensItsDetail() throws Exception {
		GameServer.User other = playerWithScore("Ola", 75);
		Sdk.logIn(Sdk.createUser(server, "Ben"));
		UserAppList list = open(UserAppList.class, "user_id", other.id, "username", other.name, "avatar_url", "");
		Sdk.waitFor(() -> count(list) == 2);
		// Another user's list starts with a row showing the owner's name, so the game is row 1.
		// The owner panel is hidden, and a tap goes straight to the detail with no menu.
		assertEquals(other.name, row(list, 0));
		assertEquals("Rabbits Warrior|75 points", row(list, 1));
		assertEquals(View.GONE, list.findViewById(R.id.owner_panel).getVisibility());
		click(list, 1);
		assertEquals("rabbits-warrior", started(AppDetail.class).getStringExtra("app_id"));
	}

	// ---- AppDetail ----

	@Test
	public void aSharedAppsDetailShowsItsStorePage() throws Exception {
		AppDetail detail = detail("rabbits-warrior", "Rabbits Warrior");
		assertEquals("Developer: Dorbevex", text(detail, R.id.text2));
		assertEquals("Free", text(detail, R.id.text3));
		assertTrue(text(detail, R.id.text4).startsWith("Jackals come for a row of rabbits"));
		assertEquals("New levels and a pause panel.", text(detail, R.id.text5));
		assertEquals(3, detail.screenshotGallery.getAdapter().getCount());
		assertEquals("Rabbits Warrior is installed on this device.", text(detail, R.id.links_panel));
		// The icon loads after the texts, so it is polled for separately.
		Sdk.waitFor(() -> ((ImageView) detail.findViewById(R.id.icon)).getDrawable() != null);
	}

	/** The detail page of the app, once loaded. */
	private AppDetail detail(String appId, String name) throws Exception {
		AppDetail detail = open(AppDetail.class, "app_id", appId, "app_name", name);
		// text1 showing the name is the sign that the detail finished loading.
		Sdk.waitFor(() -> text(detail, R.id.text1).equals(name));
		return detail;
	}

	@Test
	public void thePriceAndTheDownloadLinksFollowTheApp() throws Exception {
		AppDetail carrot = detail("carrot-catapult", "Carrot Catapult");
		assertEquals("$1.50", text(carrot, R.id.text3));
		assertEquals("Download from Dorbevex|Carrot Catapult 1.2|The APK file", text(carrot, R.id.links_panel));
		((ViewGroup) carrot.findViewById(R.id.links_panel)).getChildAt(0).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:" + GameServer.PORT + "/apps/apk/carrot-catapult", view.getDataString());
		AppDetail burrow = detail("burrow-builder", "Burrow Builder");
		assertEquals("¥6.00", text(burrow, R.id.text3));
		assertEquals("There is no download link for Android yet.", text(burrow, R.id.links_panel));
		AppDetail meadow = detail("meadow-dash", "Meadow Dash");
		assertEquals("Meadow Dash is not available for Android.", text(meadow, R.id.links_panel));
		// Opening two more detail screens must leave carrot's title and price unchanged.
		assertEquals("Carrot Catapult", text(carrot, R.id.text1));
		assertEquals("$1.50", text(carrot, R.id.text3));
	}

	@Test
	public void aFailedRequestShowsTheServersError() throws Exception {
		// Both screens show the server's error text in an alert. UserAppList is opened only after
		// a login.
		open(AppDetail.class, "app_id", "no-such-app", "app_name", "?");
		Sdk.waitFor(() -> "No such app.".equals(alertMessage()));
		Sdk.logIn(Sdk.createUser(server, "Cy"));
		open(UserAppList.class, "user_id", "no-such-user", "username", "Nobody", "avatar_url", "");
		Sdk.waitFor(() -> "No such user.".equals(alertMessage()));
	}

	// ---- FullImageGallery ----

	/** The gallery that a tap on the detail's screenshot opens. */
	private FullImageGallery gallery(String appId, int screenshot) throws Exception {
		// The app id doubles as the name here. The wait lasts until the strip holds more than
		// screenshot items, so the clicked index exists.
		AppDetail detail = open(AppDetail.class, "app_id", appId, "app_name", appId);
		Sdk.waitFor(() -> detail.screenshotGallery.getAdapter().getCount() > screenshot);
		detail.screenshotGallery.performItemClick(null, screenshot, screenshot);
		Intent intent = started(FullImageGallery.class);
		assertEquals(screenshot, intent.getIntExtra("start", -1));
		// Robolectric does not launch the started activity, so the captured Intent, with its
		// "start" extra, is opened by hand.
		return open(FullImageGallery.class, intent);
	}

	/** A quick drag across the screen, then the time to settle. */
	private static void swipe(Activity activity, float fromX, float toX) {
		// DOWN at fromX, four MOVE events a quarter of the way apart every 10 ms, and UP at 50 ms.
		// For 400 to 100 the moves go to 325, 250, 175 and 100. The 500 ms idle lets the scroll
		// settle.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
		for (int i = 1; i <= 4; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 150, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 150, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void aScreenshotOpensTheBigOnesWhichSwipeFromScreenToScreen() throws Exception {
		FullImageGallery gallery = gallery("rabbits-warrior", 1);
		Workspace workspace = gallery.findViewById(R.id.workspace);
		assertEquals(3, workspace.getChildCount());
		int width = workspace.getWidth();
		assertTrue(width > 0);
		// Starting at screenshot 1 places the scroll one screen width in.
		assertEquals(width, workspace.getScrollX());
		View shown = workspace.getScreen(1).getChildAt(0);
		Sdk.waitFor(() -> shown.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertTrue(((ImageView) shown.findViewById(R.id.image)).getDrawable() != null);
		swipe(gallery, 400, 100);
		// A left swipe moves to screen 2. Another one at the last screen stays at 2 * width, and
		// two right swipes return to 0.
		assertEquals(2 * width, workspace.getScrollX());
		swipe(gallery, 400, 100);
		assertEquals(2 * width, workspace.getScrollX());
		swipe(gallery, 100, 400);
		swipe(gallery, 100, 400);
		assertEquals(0, workspace.getScrollX());
	}

	@Test
	public void theIndicatorFadesAfterAScreenChangeAndComesBackOnADrag() throws Exception {
		FullImageGallery gallery = gallery("carrot-catapult", 0);
		swipe(gallery, 400, 100);
		// The swipe idled 500 ms, so the indicator has no animation up to 2.5 s after the change
		// and has begun fading out by 3.5 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(gallery.indicator.getAnimation());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertSame(gallery.fadeOutAnimation, gallery.indicator.getAnimation());
		swipe(gallery, 100, 400);
		assertSame(gallery.fadeInAnimation, gallery.indicator.getAnimation());
	}
}
