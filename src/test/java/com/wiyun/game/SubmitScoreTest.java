/*
 * Robolectric tests of the SubmitScore screen against the local GameServer. Each test opens the
 * activity with a PendingScore in its intent and waits for the label or the name field to fill in.
 * It then types a name and presses OK, and checks the score the server holds, the dialog or toast
 * shown, or the score kept in the local database. setUp starts a fresh session through
 * Sdk.newSession. tearDown ends the activity through the controller that open stores, so every
 * test must call open.
 */
package com.wiyun.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.wiyun.game.event.EventDispatcher;
import com.wiyun.game.event.Response;
import com.wiyun.game.event.ResultHandler;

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

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitScoreTest {
	private GameServer server;
	private ActivityController<SubmitScore> controller;

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	private SubmitScore open(String leaderboardId, int score) {
		PendingScore pendingScore = new PendingScore();
		pendingScore.leaderboardId = leaderboardId;
		pendingScore.score = score;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitScore.class).putExtra("pending_score", pendingScore);
		// setup() drives the activity through create, start, resume and visible, so the screen is
		// showing before any text is read.
		controller = Robolectric.buildActivity(SubmitScore.class, intent).setup();
		return controller.get();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void submit(String name) {
		((EditText) controller.get().findViewById(R.id.input_text)).setText(name);
		// performClick runs the OK listener at once, on the test thread.
		controller.get().findViewById(R.id.ok_button).performClick();
	}

	private boolean held(String leaderboardId, String name, int score) {
		// The same lock Sdk.createUser takes. A leaderboard with no scores gives null, so held is
		// false, and it is true only for a score with exactly this user name and value.
		synchronized (server) {
			List<GameServer.Score> scores = server.scores.get(leaderboardId);
			return scores != null && scores.stream().anyMatch(s -> s.user.name.equals(name) && s.value == score);
		}
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was made or the latest one is no longer showing. Callers therefore
		// call equals on the expected title, so a null title is handled.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	@Test
	public void aNewDeviceNamesItsPlayerAndTheServerHoldsTheScore() throws Exception {
		SubmitScore activity = open("lb-new", 42);
		// A dispatcher stopped and started again while its worker is busy goes on with one worker.
		long workers = dispatcherThreads();
		CountDownLatch busy = new CountDownLatch(1), done = new CountDownLatch(1);
		// Signals busy once it runs on the dispatcher's worker, then blocks until done, so the
		// worker is still busy across stop and start.
		ResultHandler slow = response -> {
			busy.countDown();
			try {
				done.await();
			} catch (InterruptedException e) {
			}
		};
		EventDispatcher.getInstance().addResultHandler(slow);
		EventDispatcher.getInstance().postEvent(new Response());
		busy.await();
		// Removed before the restart, so later replies never block in it.
		EventDispatcher.getInstance().removeResultHandler(slow);
		EventDispatcher.getInstance().stop();
		EventDispatcher.getInstance().start();
		// Releases the old worker. The wait at the end then needs that worker to end, leaving a
		// single thread named WiGame Event Dispatcher.
		done.countDown();
		// The label reads the no-user hint, then the score on a second line ("\n42"). This shows
		// the screen got its reply through the restarted dispatcher and wants a name.
		Sdk.waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint) + "\n42"));
		submit("Ann");
		Sdk.waitFor(() -> held("lb-new", "Ann", 42));
		assertEquals("Ann", GameSession.getCurrentUser().getUsername());
		assertTrue(server.users.containsKey(GameSession.getUserId()));
		Sdk.waitFor(() -> dispatcherThreads() == workers);
	}

	private static long dispatcherThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("WiGame Event Dispatcher")).count();
	}

	@Test
	public void aTakenNameShowsTheNameTakenDialog() throws Exception {
		// The three-argument createUser keeps the name exact, so "Taken" already belongs to
		// another device when it is submitted.
		Sdk.createUser(server, "Taken", "another-device");
		SubmitScore activity = open("lb-taken", 5);
		Sdk.waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint) + "\n5"));
		submit("Taken");
		Sdk.waitFor(() -> activity.getString(R.string.name_taken_title).equals(dialogTitle()));
	}

	@Test
	public void anEmptyNameOnlyShowsAToast() throws Exception {
		SubmitScore activity = open("lb-empty", 5);
		Sdk.waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint) + "\n5"));
		// Two spaces are checked right after the click without waiting, so the blank check runs in
		// the click itself: a toast and no dialog.
		submit("  ");
		assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
		assertNull(dialogTitle());
	}

	@Test
	public void aBoundUserIsFilledInAndATakenRenameKeepsTheName() throws Exception {
		Sdk.createUser(server, "Carl", "other-device");
		// Bound to this test's own device id, so the screen fills in Dora's name for the bound
		// user.
		Sdk.createUser(server, "Dora", ApiRequests.getDeviceId());
		SubmitScore activity = open("lb-bound", 8);
		Sdk.waitFor(() -> text(R.id.input_text).equals("Dora"));
		submit("Carl");
		Sdk.waitFor(() -> activity.getString(R.string.name_taken_title).equals(dialogTitle()));
		// Pressing the positive button on the name-taken dialog leads to the score being held
		// under Dora, so the old name is kept.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sdk.waitFor(() -> held("lb-bound", "Dora", 8));
	}

	@Test
	public void anotherFailureKeepsTheScoreLocallyAndCloses() throws Exception {
		// A user id the server does not know, so the submission fails with an error other than a
		// taken name.
		GameSession.getCurrentUser().setUserId("no-such-user");
		GameSession.getCurrentUser().setUsername("Ghost");
		SubmitScore activity = open("lb-kept", 77);
		submit("Ghost2");
		Sdk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted, which finishes the activity.
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Flag 0 is SQLiteDatabase.OPEN_READWRITE. The SDK's wiyun.db under getFilesDir should
		// hold the score that could not be sent.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), "wiyun.db").getPath(), null, 0);
		try (Cursor c = db.rawQuery("SELECT leaderboard_id, score FROM pending_score", null)) {
			// Only the first row of pending_score is checked.
			assertTrue(c.moveToFirst());
			assertEquals("lb-kept", c.getString(0));
			assertEquals(77, c.getInt(1));
		}
		db.close();
	}
}
