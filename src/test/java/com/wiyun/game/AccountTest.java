/*
 * Runs the account screens under Robolectric against a GameServer object. Tests also read and edit
 * that object directly while holding its lock. open builds and sets up each activity and records
 * its controller, so tearDown can destroy whatever a test left open. Server answers arrive
 * asynchronously, so checks go through Sdk.waitFor on a condition: the next started activity, a
 * showing alert dialog, a toast, a broadcast or a view's state. Test users get unique names and
 * are either bound to this device's id or not.
 */
package com.wiyun.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wiyun.game.model.UserInfo;
import com.wiyun.game.util.Md5Util;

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
import java.util.List;

import stub.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private GameServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Each test gets from Sdk the server its requests go to. That same object is locked and
		// read directly in assertions.
		server = Sdk.newSession();
	}

	@After
	public void tearDown() {
		// Destroys each still-open activity in lifecycle order. close removes the ones a test
		// ended early, so none is destroyed twice.
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type,
				(intent == null ? new Intent() : intent).setClass(RuntimeEnvironment.getApplication(), type)).setup();
		controllers.add(c);
		return c.get();
	}

	private void close(Activity activity) {
		for (ActivityController<?> c : controllers) {
			if (c.get() == activity) {
				// Returning straight after remove keeps the loop from iterating a list it has just
				// changed, which would throw ConcurrentModificationException.
				c.pause().stop().destroy();
				controllers.remove(c);
				return;
			}
		}
	}

	/** A user bound to this device. */
	private GameServer.User boundUser(String name) throws Exception {
		// The nanoTime suffix, taken modulo a million, keeps names apart across calls, because
		// other tests here expect a taken name to be refused.
		return Sdk.createUser(server, name + System.nanoTime() % 1000000, ApiRequests.getDeviceId());
	}

	/** The user gets a login name, an email and a password, as after a retrieval. */
	private void giveLogin(GameServer.User user, String password) {
		// User fields are changed under the server's lock, the same lock the assertions hold when
		// they read them.
		synchronized (server) {
			user.loginName = "l" + user.id;
			user.email = "u" + user.id + "@example.com";
			// The password is stored in Md5Util.hexDigest form, the same form tests compare
			// against after a change.
			user.password = Md5Util.hexDigest(password);
		}
	}

	private static Intent waitForStarted(Activity from) throws Exception {
		// peek leaves the intent queued while waiting, and get then removes it, so the next wait
		// sees only later starts.
		Sdk.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	private static String waitForDialog() throws Exception {
		// The dialog must also be showing, because the latest one may be an earlier dialog that
		// was already dismissed.
		Sdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Title and message are joined by '|', so tests can check the title with startsWith and
		// the message with endsWith or contains.
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	private static void waitForToast(Activity a, int id) throws Exception {
		Sdk.waitFor(() -> a.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The progress overlay covers the screen. */
	private static boolean busy(Activity a) {
		// The tag is searched for below the content view; finding it means the progress overlay is
		// still attached.
		return a.findViewById(android.R.id.content).findViewWithTag("wiyun_progress") != null;
	}

	private static boolean broadcast(String action) {
		// Looks through every broadcast the application has sent during the test, not just the
		// latest one.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}

	private static Bitmap shown(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	// ---- Welcome ----

	@Test
	public void welcomeOnANewDeviceLeadsToANewAccountAndTheHome() throws Exception {
		Welcome welcome = open(Welcome.class, null);
		click(welcome, R.id.login_button);
		Intent next = waitForStarted(welcome);
		assertEquals(LoginOrSwitch.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("new_user", false));
		String name = next.getStringExtra("username");
		assertTrue(name.startsWith("Player"));
		assertTrue(welcome.isFinishing());
		// Welcome goes as the next screen comes; the session goes on.
		close(welcome);
		LoginOrSwitch login = open(LoginOrSwitch.class, next);
		assertEquals(name, text(login, R.id.input_text));
		click(login, R.id.button1);
		assertEquals(HomeV3.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertTrue(GameSession.isLoggedIn());
		assertTrue(broadcast("com.wiyun.game.LOGGED_IN"));
		// The server must hold the new user under the session's user id, with the suggested name
		// and bound to this device's id.
		synchronized (server) {
			GameServer.User user = server.users.get(GameSession.getUserId());
			assertEquals(name, user.name);
			assertTrue(server.deviceUsers.get(ApiRequests.getDeviceId()).contains(user));
		}
	}

	@Test
	public void welcomeOpensTheOneBoundUserOrTheListOfSeveral() throws Exception {
		GameServer.User ann = boundUser("Ann");
		Welcome welcome = open(Welcome.class, null);
		click(welcome, R.id.login_button);
		Intent next = waitForStarted(welcome);
		assertEquals(LoginOrSwitch.class.getName(), next.getComponent().getClassName());
		// With one bound user, Welcome passes that user's id and name without the new-user flag.
		// Once a second user is bound, it opens SwitchAccount with both.
		assertFalse(next.getBooleanExtra("new_user", true));
		assertEquals(ann.id, next.getStringExtra("user_id"));
		assertEquals(ann.name, next.getStringExtra("username"));

		boundUser("Bob");
		welcome = open(Welcome.class, null);
		click(welcome, R.id.login_button);
		next = waitForStarted(welcome);
		assertEquals(SwitchAccount.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getParcelableArrayListExtra("bound_users").size());
	}

	@Test
	public void welcomeShowsTheErrorWhenTheServerCannotBeReached() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Wrapping the context overrides only the server URL string, pointing it at an address the
		// client cannot reach, so the request fails. All other resources come from the real ones.
		GameSession.setContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.wiyun_server_url ? "http://127.0.0.1:9/" : super.getString(id);
					}
				};
			}
		});
		Welcome welcome = open(Welcome.class, null);
		click(welcome, R.id.login_button);
		// The dialog message ends with the default error text. The screen stays open with no
		// overlay, and exit then finishes it.
		assertTrue(waitForDialog().endsWith(welcome.getString(R.string.default_error)));
		assertFalse(welcome.isFinishing() || busy(welcome));
		click(welcome, R.id.exit_button);
		assertTrue(welcome.isFinishing());
	}

	// ---- LoginOrSwitch ----

	private static Intent found(GameServer.User user) {
		// Extras in the form Welcome passes for an existing user, with 7 points and an avatar path
		// on GameServer's port.
		return new Intent().putExtra("new_user", false).putExtra("user_id", user.id).putExtra("username", user.name)
				.putExtra("points", 7).putExtra("avatar_url", "http://127.0.0.1:" + GameServer.PORT + "/avatar/" + user.id);
	}

	@Test
	public void aNewUserNeedsAFreeName() throws Exception {
		GameServer.User taken = Sdk.createUser(server, "Taken");
		LoginOrSwitch login = open(LoginOrSwitch.class, new Intent().putExtra("new_user", true));
		click(login, R.id.button1);
		// An empty name is refused by a toast before any request is sent. A taken name gets the
		// name-taken dialog after the server answers, and no login follows.
		assertEquals(login.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
		type(login, R.id.input_text, taken.name);
		click(login, R.id.button1);
		assertTrue(waitForDialog().startsWith(login.getString(R.string.name_taken_title)));
		assertFalse(GameSession.isLoggedIn());
	}

	@Test
	public void theFoundUserShowsAndLogsIn() throws Exception {
		GameServer.User ann = boundUser("Ann");
		LoginOrSwitch login = open(LoginOrSwitch.class, found(ann));
		assertEquals(ann.name, text(login, R.id.name_text));
		// Points are shown through the account_points_format string. The avatar loads
		// asynchronously, so the test waits for a bitmap.
		assertEquals(login.getString(R.string.account_points_format, 7), text(login, R.id.point_text));
		Sdk.waitFor(() -> shown((ImageView) login.findViewById(R.id.avatar_image)) != null);
		click(login, R.id.button1);
		assertEquals(HomeV3.class.getName(), waitForStarted(login).getComponent().getClassName());
		assertEquals(ann.id, GameSession.getUserId());
		assertEquals(ann.name, GameSession.getCurrentUser().getUsername());
		assertTrue(broadcast("com.wiyun.game.LOGGED_IN"));
	}

	@Test
	public void embeddedTheLoginClearsTheHomesPagesInsteadOfOpeningIt() throws Exception {
		GameServer.User ann = boundUser("Ann");
		LoginOrSwitch login = open(LoginOrSwitch.class, found(ann).putExtra("embedded", true));
		click(login, R.id.button1);
		// With the embedded flag, a login sends the CLEAR_STACK broadcast and starts no activity.
		Sdk.waitFor(() -> broadcast("com.wiyun.game.CLEAR_STACK"));
		assertEquals(ann.id, GameSession.getUserId());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loggingInAsAUserNotBoundHereShowsTheError() throws Exception {
		GameServer.User stranger = Sdk.createUser(server, "Stranger");
		LoginOrSwitch login = open(LoginOrSwitch.class, found(stranger));
		click(login, R.id.button1);
		// The server refuses a user not bound to this device. The test expects a dialog, the
		// LOGIN_FAILED broadcast, no session and no overlay.
		assertTrue(waitForDialog().contains("not bound"));
		assertFalse(GameSession.isLoggedIn() || busy(login));
		assertTrue(broadcast("com.wiyun.game.LOGIN_FAILED"));
	}

	@Test
	public void loginOrSwitchOpensTheOtherWaysToLogIn() throws Exception {
		LoginOrSwitch login = open(LoginOrSwitch.class, found(boundUser("Ann")));
		click(login, R.id.button2);
		// button2 opens SwitchAccount and button3 opens UseAnotherAccount; each wait takes its
		// start off the queue.
		assertEquals(SwitchAccount.class.getName(), waitForStarted(login).getComponent().getClassName());
		click(login, R.id.button3);
		assertEquals(UseAnotherAccount.class.getName(), waitForStarted(login).getComponent().getClassName());
	}

	// ---- SwitchAccount, image download ----

	@Test
	public void switchAccountListsTheBoundUsersWithTheirAvatarsAndSwitches() throws Exception {
		GameServer.User ann = boundUser("Ann");
		GameServer.User bob = boundUser("Bob");
		SwitchAccount switcher = open(SwitchAccount.class, null);
		ListView list = switcher.getListView();
		// Both the adapter count and the laid-out rows must reach 2 before rows are read. The
		// second bound user is expected in the second row.
		Sdk.waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
		assertEquals(bob.name, text(list.getChildAt(1), R.id.name_text));
		// The avatars are downloaded, announced and shown.
		Sdk.waitFor(() -> shown((ImageView) list.getChildAt(0).findViewById(R.id.avatar_image)) != null
				&& shown((ImageView) list.getChildAt(1).findViewById(R.id.avatar_image)) != null);
		assertTrue(broadcast("com.wiyun.game.IMAGE_DOWNLOADED"));
		// Clicking the second row switches the session to that user. Only the current user's row
		// shows its label.
		shadowOf(list).performItemClick(1);
		Sdk.waitFor(() -> bob.id.equals(GameSession.getUserId()) && list.getChildAt(1).findViewById(R.id.label).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.label).getVisibility());
		assertFalse(busy(switcher));
		assertTrue(GameSession.isLoggedIn());
	}

	@Test
	public void switchAccountOnANewDeviceSaysSoAndItsButtonsLeadOnOrEndTheLogin() throws Exception {
		SwitchAccount switcher = open(SwitchAccount.class, null);
		// With no bound users the label shows no_bound_accounts. ok leads to UseAnotherAccount,
		// and cancel ends the screen with a LOGIN_FAILED broadcast.
		Sdk.waitFor(() -> text(switcher, R.id.label_text).equals(switcher.getString(R.string.no_bound_accounts)));
		click(switcher, R.id.ok_button);
		assertEquals(UseAnotherAccount.class.getName(), waitForStarted(switcher).getComponent().getClassName());
		click(switcher, R.id.cancel_button);
		assertTrue(switcher.isFinishing());
		assertTrue(broadcast("com.wiyun.game.LOGIN_FAILED"));
	}

	@Test
	public void anEmbeddedSwitchShowsAFailureThenClearsTheHomesPages() throws Exception {
		GameServer.User stranger = Sdk.createUser(server, "Stranger");
		GameServer.User ann = boundUser("Ann");
		// Only the ids are set on the UserInfo objects. The first user is not bound here, so
		// clicking that row fails, and clicking the second then succeeds.
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		for (GameServer.User user : new GameServer.User[] { stranger, ann }) {
			users.add(new UserInfo());
			users.get(users.size() - 1).setUserId(user.id);
		}
		SwitchAccount switcher = open(SwitchAccount.class,
				new Intent().putExtra("embedded", true).putParcelableArrayListExtra("bound_users", users));
		shadowOf(switcher.getListView()).performItemClick(0);
		assertTrue(waitForDialog().contains("not bound"));
		// The error dialog's positive button dismisses it before the next row is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(switcher.getListView()).performItemClick(1);
		Sdk.waitFor(() -> broadcast("com.wiyun.game.CLEAR_STACK") && ann.name.equals(GameSession.getCurrentUser().getUsername()));
		// Embedded, cancel goes back through the page host.
		click(switcher, R.id.cancel_button);
		assertTrue(switcher.isFinishing());
	}

	// ---- UseAnotherAccount ----

	@Test
	public void anotherAccountLogsInWithEmailAndPasswordAndIsBoundHere() throws Exception {
		GameServer.User ann = Sdk.createUser(server, "Ann");
		giveLogin(ann, "secret");
		UseAnotherAccount another = open(UseAnotherAccount.class, null);
		type(another, R.id.edit1, ann.email);
		type(another, R.id.edit3, "secret");
		click(another, R.id.button1);
		Intent next = waitForStarted(another);
		assertEquals(LoginOrSwitch.class.getName(), next.getComponent().getClassName());
		assertEquals(ann.id, next.getStringExtra("user_id"));
		// LoginOrSwitch starts with CLEAR_TOP for the found user and UseAnotherAccount finishes.
		// The server now binds that user to this device.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(another.isFinishing());
		synchronized (server) {
			assertTrue(server.deviceUsers.get(ApiRequests.getDeviceId()).contains(ann));
		}
	}

	@Test
	public void anotherAccountChecksItsFieldsAndShowsAWrongPassword() throws Exception {
		GameServer.User ann = Sdk.createUser(server, "Ann");
		giveLogin(ann, "secret");
		UseAnotherAccount another = open(UseAnotherAccount.class, null);
		click(another, R.id.button1);
		// Local checks answer with toasts in this order: no email or name, a malformed email, then
		// no password. Only the wrong password reaches the server, and its message shows in a
		// dialog.
		assertEquals(another.getString(R.string.enter_email_or_name), ShadowToast.getTextOfLatestToast());
		type(another, R.id.edit1, "not-an-email");
		click(another, R.id.button1);
		assertEquals(another.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
		// The email field is emptied, so the login name in edit2 is what gets submitted.
		type(another, R.id.edit1, "");
		type(another, R.id.edit2, ann.loginName);
		click(another, R.id.button1);
		assertEquals(another.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
		type(another, R.id.edit3, "wrong");
		click(another, R.id.button1);
		assertTrue(waitForDialog().contains("Wrong login name"));
		assertNull(shadowOf(another).getNextStartedActivity());
	}

	@Test
	public void anotherAccountEmbeddedOpensTheLoginInTheHomeAndOffersANewAccount() throws Exception {
		GameServer.User ann = Sdk.createUser(server, "Ann");
		giveLogin(ann, "secret");
		UseAnotherAccount another = open(UseAnotherAccount.class, new Intent().putExtra("embedded", true));
		type(another, R.id.edit2, ann.loginName);
		type(another, R.id.edit3, "secret");
		click(another, R.id.button1);
		Intent next = waitForStarted(another);
		// Embedded, the started login keeps the embedded flag. button2 offers a new account
		// through LoginOrSwitch with new_user set.
		assertEquals(ann.id, next.getStringExtra("user_id"));
		assertTrue(next.getBooleanExtra("embedded", false));
		click(another, R.id.button2);
		next = waitForStarted(another);
		assertEquals(LoginOrSwitch.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("new_user", false));
	}

	// ---- UnbindAccount ----

	@Test
	public void unbindingTakesTheAccountOffThisDeviceAndAgainFails() throws Exception {
		GameServer.User ann = boundUser("Ann");
		// Sdk.logIn sets up the session before the screen opens, and the screen's text names the
		// logged-in user.
		Sdk.logIn(ann);
		UnbindAccount unbind = open(UnbindAccount.class, null);
		assertTrue(text(unbind, R.id.text1).contains(ann.name));
		click(unbind, R.id.button1);
		waitForToast(unbind, R.string.unbind_done);
		assertTrue(unbind.isFinishing());
		synchronized (server) {
			assertFalse(server.deviceUsers.get(ApiRequests.getDeviceId()).contains(ann));
		}
		// Unbinding the same account again gets the server's "not bound" dialog, and the screen
		// stays open.
		unbind = open(UnbindAccount.class, null);
		click(unbind, R.id.button1);
		assertTrue(waitForDialog().contains("not bound"));
		assertFalse(unbind.isFinishing());
	}

	// ---- AccountRetrieval ----

	private static void fill(Activity a, String name, String email, String code, String password, String again) {
		// edit1 to edit5 receive the five arguments in order, and the positive button then submits
		// them.
		type(a, R.id.edit1, name);
		type(a, R.id.edit2, email);
		type(a, R.id.edit3, code);
		type(a, R.id.edit4, password);
		type(a, R.id.edit5, again);
		click(a, R.id.positive_button);
	}

	@Test
	public void retrievalSavesTheLoginDetailsThenAsksForTheCurrentPassword() throws Exception {
		GameServer.User ann = boundUser("Ann");
		Sdk.logIn(ann);
		AccountRetrieval retrieval = open(AccountRetrieval.class, null);
		// With no password set, the current-password field edit3 is hidden. After the first save
		// it shows, and edit1 is prefilled with the login name.
		assertEquals(View.GONE, retrieval.findViewById(R.id.edit3).getVisibility());
		String login = "ann_" + ann.id;
		fill(retrieval, login, "ann" + ann.id + "@example.com", "", "pw1", "pw1");
		waitForToast(retrieval, R.string.account_retrieval_done);
		assertTrue(retrieval.isFinishing());
		synchronized (server) {
			assertEquals(login, ann.loginName);
			assertEquals(Md5Util.hexDigest("pw1"), ann.password);
		}
		// Now the account has a password: it is asked for, and must be right.
		retrieval = open(AccountRetrieval.class, null);
		assertEquals(View.VISIBLE, retrieval.findViewById(R.id.edit3).getVisibility());
		assertEquals(login, text(retrieval, R.id.edit1));
		// The server refuses a wrong current password. The right one replaces the stored digest
		// with that of the new password.
		fill(retrieval, login, "", "wrong", "pw2", "pw2");
		assertTrue(waitForDialog().contains("current password is wrong"));
		fill(retrieval, login, "", "pw1", "pw2", "pw2");
		Sdk.waitFor(() -> Md5Util.hexDigest("pw2").equals(ann.password));
	}

	@Test
	public void retrievalChecksItsFieldsAndATakenLoginName() throws Exception {
		GameServer.User other = Sdk.createUser(server, "Other");
		giveLogin(other, "x");
		Sdk.logIn(boundUser("Ann"));
		AccountRetrieval retrieval = open(AccountRetrieval.class, null);
		// Local checks answer with toasts in this order: a name or email, a name with a space, a
		// password, a confirmation, then a mismatch. Only a login name that is already taken goes
		// to the server.
		fill(retrieval, "", "", "", "pw", "pw");
		assertEquals(retrieval.getString(R.string.enter_username_or_email), ShadowToast.getTextOfLatestToast());
		fill(retrieval, "a b", "", "", "pw", "pw");
		assertEquals(retrieval.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
		fill(retrieval, "ann_1", "", "", "", "");
		assertEquals(retrieval.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
		fill(retrieval, "ann_1", "", "", "pw", "");
		assertEquals(retrieval.getString(R.string.enter_password_confirmation), ShadowToast.getTextOfLatestToast());
		fill(retrieval, "ann_1", "", "", "pw", "px");
		assertEquals(retrieval.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
		fill(retrieval, other.loginName, "", "", "pw", "pw");
		assertTrue(waitForDialog().contains("taken"));
		assertFalse(retrieval.isFinishing());
	}

	// ---- ChangeMyName ----

	@Test
	public void changeMyNameRenamesTheUserUnlessTheNameIsTaken() throws Exception {
		GameServer.User taken = Sdk.createUser(server, "Taken");
		GameServer.User ann = boundUser("Ann");
		Sdk.logIn(ann);
		ChangeMyName change = open(ChangeMyName.class, null);
		assertEquals(ann.name, text(change, R.id.input_text));
		// A taken name brings the name-taken dialog. A free one finishes the screen and renames
		// both the session's user and the server's.
		type(change, R.id.input_text, taken.name);
		click(change, R.id.ok_button);
		assertTrue(waitForDialog().startsWith(change.getString(R.string.name_taken_title)));
		String name = "Anna" + ann.id;
		type(change, R.id.input_text, name);
		click(change, R.id.ok_button);
		Sdk.waitFor(change::isFinishing);
		assertEquals(name, GameSession.getCurrentUser().getUsername());
		assertEquals(name, ann.name);
	}

	// ---- ChangeMyPortrait ----

	@Test
	public void aPickedPictureBecomesThePortraitAndCanBeRemoved() throws Exception {
		GameServer.User ann = boundUser("Ann");
		Sdk.logIn(ann);
		ChangeMyPortrait portrait = open(ChangeMyPortrait.class, null);
		// Row 0 starts a camera capture and row 1 a content picker. A 16 by 16 bitmap returned in
		// "data" is uploaded and stored on the server.
		shadowOf(portrait.getListView()).performItemClick(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(portrait).getNextStartedActivityForResult().intent.getAction());
		shadowOf(portrait.getListView()).performItemClick(1);
		Intent pick = shadowOf(portrait).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(portrait).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
		waitForToast(portrait, R.string.portrait_uploaded);
		assertTrue(portrait.isFinishing());
		assertNotNull(ann.portrait);

		portrait = open(ChangeMyPortrait.class, null);
		// Row 2 removes the portrait, which clears it on the server.
		shadowOf(portrait.getListView()).performItemClick(2);
		waitForToast(portrait, R.string.portrait_removed);
		assertNull(ann.portrait);
	}

	// ---- GetMostOut, PrivacyAndOtherSettings ----

	@Test
	public void getMostOutSavesTheSharingOnLeaving() throws Exception {
		GameServer.User ann = boundUser("Ann");
		Sdk.logIn(ann);
		GetMostOut most = open(GetMostOut.class, null);
		CheckBox location = (CheckBox) most.findViewById(R.id.share_location);
		// Location sharing starts checked. Unchecking it and leaving through action_button saves
		// it as off, while status sharing stays on.
		assertTrue(location.isChecked());
		location.performClick();
		click(most, R.id.action_button);
		assertTrue(most.isFinishing());
		Sdk.waitFor(() -> !ann.shareLocation);
		assertTrue(ann.shareStatus);
	}

	@Test
	public void privacySettingsSaveAChangeAndShowAFailure() throws Exception {
		GameServer.User ann = boundUser("Ann");
		Sdk.logIn(ann);
		PrivacyAndOtherSettings privacy = open(PrivacyAndOtherSettings.class, null);
		((CheckBox) privacy.findViewById(R.id.share_status_check_box)).performClick();
		click(privacy, R.id.left_button);
		waitForToast(privacy, R.string.settings_saved);
		assertFalse(ann.shareStatus);
		assertTrue(ann.shareLocation);
		// An id the server doesn't know makes the next save fail, and the server's "No such user"
		// message appears in a dialog.
		GameSession.getCurrentUser().setUserId("no-such-user");
		((CheckBox) privacy.findViewById(R.id.share_status_check_box)).performClick();
		click(privacy, R.id.left_button);
		assertTrue(waitForDialog().contains("No such user"));
	}

	// ---- ControlPanel ----

	@Test
	public void controlPanelRowsOpenTheirScreens() throws Exception {
		// With a usable password all eight rows show, in this order. Without one, one row is gone
		// and seven remain.
		GameSession.getCurrentUser().setHasUsablePassword(true);
		ControlPanel panel = open(ControlPanel.class, null);
		ListView list = panel.getListView();
		Class<?>[] screens = { AccountRetrieval.class, ChangeMyName.class, ChangeMyPortrait.class, SwitchAccount.class,
				LoginOrSwitch.class, UnbindAccount.class, PrivacyAndOtherSettings.class, SearchUser.class };
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(list).performItemClick(i);
			Intent next = waitForStarted(panel);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The LoginOrSwitch row opens that screen for a new user, embedded.
			if (screens[i] == LoginOrSwitch.class) {
				assertTrue(next.getBooleanExtra("new_user", false) && next.getBooleanExtra("embedded", false));
			}
		}
		// Without a password the account cannot be unbound.
		GameSession.getCurrentUser().setHasUsablePassword(false);
		assertEquals(screens.length - 1, open(ControlPanel.class, null).getListView().getCount());
	}
}
