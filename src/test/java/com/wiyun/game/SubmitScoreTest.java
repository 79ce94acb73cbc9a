package com.wiyun.game;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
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

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitScoreTest {
	private GameServer server;
	private ActivityController<SubmitScore> controller;

	@Before
	public void setUp() throws Exception {
		server = GameServer.ensureStarted();
		GameSession.setContext(RuntimeEnvironment.getApplication());
		GameSession.getCurrentUser().setUserId(null);
		GameSession.getCurrentUser().setUsername(null);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Creates a user on the stand-in as another client would.
	 */
	static void createUser(String deviceId, String name) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8686/users/create").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("device_id=" + deviceId + "&username=" + name).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	private SubmitScore open(String leaderboardId, int score) {
		PendingScore pendingScore = new PendingScore();
		pendingScore.leaderboardId = leaderboardId;
		pendingScore.score = score;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitScore.class).putExtra("pending_score", pendingScore);
		controller = Robolectric.buildActivity(SubmitScore.class, intent).setup();
		return controller.get();
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private void submit(String name) {
		((EditText) controller.get().findViewById(R.id.input_text)).setText(name);
		controller.get().findViewById(R.id.ok_button).performClick();
	}

	private boolean held(String leaderboardId, String name, int score) {
		synchronized (server) {
			List<GameServer.Score> scores = server.scores.get(leaderboardId);
			return scores != null && scores.stream().anyMatch(s -> s.user.name.equals(name) && s.value == score);
		}
	}

	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	@Test
	public void aNewDeviceNamesItsPlayerAndTheServerHoldsTheScore() throws Exception {
		SubmitScore activity = open("lb-new", 42);
		waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint)));
		submit("Ann");
		waitFor(() -> held("lb-new", "Ann", 42));
		assertEquals("Ann", GameSession.getCurrentUser().getUsername());
		assertTrue(server.users.containsKey(GameSession.getUserId()));
	}

	@Test
	public void aTakenNameShowsTheNameTakenDialog() throws Exception {
		createUser("another-device", "Taken");
		SubmitScore activity = open("lb-taken", 5);
		waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint)));
		submit("Taken");
		waitFor(() -> activity.getString(R.string.name_taken_title).equals(dialogTitle()));
	}

	@Test
	public void anEmptyNameOnlyShowsAToast() throws Exception {
		SubmitScore activity = open("lb-empty", 5);
		waitFor(() -> text(R.id.label_text).equals(activity.getString(R.string.no_user_hint)));
		submit("  ");
		assertEquals(activity.getString(R.string.empty_name), ShadowToast.getTextOfLatestToast());
		assertNull(dialogTitle());
	}

	@Test
	public void aBoundUserIsFilledInAndATakenRenameKeepsTheName() throws Exception {
		createUser("other-device", "Carl");
		createUser(ApiRequests.getDeviceId(), "Dora");
		SubmitScore activity = open("lb-bound", 8);
		waitFor(() -> text(R.id.input_text).equals("Dora"));
		submit("Carl");
		waitFor(() -> activity.getString(R.string.name_taken_title).equals(dialogTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> held("lb-bound", "Dora", 8));
	}

	@Test
	public void anotherFailureKeepsTheScoreLocallyAndCloses() throws Exception {
		GameSession.getCurrentUser().setUserId("no-such-user");
		GameSession.getCurrentUser().setUsername("Ghost");
		SubmitScore activity = open("lb-kept", 77);
		submit("Ghost2");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(activity.getFilesDir(), "wiyun.db").getPath(), null, 0);
		try (Cursor c = db.rawQuery("SELECT leaderboard_id, score FROM pending_score", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("lb-kept", c.getString(0));
			assertEquals(77, c.getInt(1));
		}
		db.close();
	}
}
