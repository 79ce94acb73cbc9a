/*
 * Drives the game activity under Robolectric and checks the behaviour of its GameView. Saved state
 * goes into the game's SharedPreferences before launch. tick steps the game by calling the view's
 * run directly, touches go through the activity's dispatchTouchEvent, and private fields are read
 * by reflection through get. Jackals are added straight into the view's own list with a chosen
 * state, type and position, so a test can set up a meeting and then check the score and states
 * after the next step.
 */
package com.dorbevex.game.rabbitscombat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.wiyun.game.PendingScore;
import com.wiyun.game.SubmitScore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameTest {
	// The panels are 300 x 160 centred on the 480 x 320 screen; their buttons lie at y 190 to 224.
	private static final float BUTTON_Y = 207;
	/**
	 * A tap at this point is expected to set the view's state to 2; the pause tests then tap along
	 * the button row.
	 */
	private static final float STOP_X = 450, STOP_Y = 100;

	private ActivityController<RabbitsWarrior> controller;
	private GameView view;

	private static SharedPreferences prefs() {
		// This is the preferences file the game reads on launch, so values committed before launch
		// become the starting state.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.dorbevex.game.Rabbits_Warrior", Context.MODE_PRIVATE);
	}

	private GameView launch() {
		controller = Robolectric.buildActivity(RabbitsWarrior.class).setup();
		shadowOf(getMainLooper()).idle();
		// The game's view is the first child of the content frame.
		view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		return view;
	}

	private void touch(int action, float x, float y) {
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void tick(int ticks) {
		// One call of run is one step of the game, done on the test thread exactly when the test
		// asks for it.
		for (int i = 0; i < ticks; i++)
			view.run();
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String name) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	private Jackal jackal(int state, int type, double x, double y) throws Exception {
		// The jackal borrows the first run frame and a Point(50, 50). Its state and position are
		// set afterwards, and it is appended to the live list.
		Jackal j = new Jackal(((Bitmap[]) get("runFrames"))[0], 0, new Point(50, 50), type);
		j.setState(state);
		j.setX(x);
		j.setY(y);
		((List<Jackal>) get("jackals")).add(j);
		return j;
	}

	/**
	 * Starts at the last level and clears it.
	 */
	private void playTheLastLevel(int score) throws Exception {
		// The stored level 98 and the given score are read on launch. One step starts play, the
		// jackal list is emptied, and 25 more steps let the level end.
		prefs().edit().putInt("LEVEL", 98).putInt("SCORE", score).commit();
		launch();
		tick(1);
		((List<?>) get("jackals")).clear();
		tick(25);
	}

	@Test
	public void startRestoresTheSavedGameAndJackalsEnter() throws Exception {
		prefs().edit().putInt("RABBITS", 3).putInt("SCORE", 7).putInt("LEVEL", 2).putBoolean("ISSOUNDON", false).commit();
		launch();
		assertEquals(3, view.rabbits);
		assertEquals(7, view.score);
		assertEquals(2, view.level);
		assertFalse(view.soundOn);
		assertEquals(3, ((List<?>) get("targets")).size());

		// Two seconds of looper time let the game's own scheduled steps run, unlike tick, so the
		// first jackal has moved past x 0 and the state has reached 1.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<Jackal> jackals = get("jackals");
		assertEquals(2, jackals.size());
		assertTrue(jackals.get(0).getX() > 0);
		assertEquals(1, view.state);
	}

	@Test
	@Config(qualifiers = "w720dp-h400dp-land-mdpi")
	public void aWidthBetweenTheLayoutsGetsTheNextSmallerOne() throws Exception {
		launch();
		assertEquals(355, (int) get("groundY"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(((List<Jackal>) get("jackals")).get(0).getX() > 0);
	}

	@Test
	public void aStoneFliesUpLeftAndScoresOnAHoppingJackal() throws Exception {
		launch();
		double ax = get("anchorX"), ay = get("anchorY");
		// Pulling 40 px right and 20 px down from the anchor and releasing is expected to launch
		// the stone. The next step moves it left and up.
		touch(MotionEvent.ACTION_DOWN, (float) ax, (float) ay);
		touch(MotionEvent.ACTION_MOVE, (float) ax + 40, (float) ay + 20);
		touch(MotionEvent.ACTION_UP, (float) ax + 40, (float) ay + 20);
		List<Stone> stones = get("stones");
		Stone stone = stones.get(0);
		assertEquals(Status.STONE_FLYING, stone.getState());
		assertEquals(2, stones.size());

		double x = stone.getX(), y = stone.getY();
		tick(1);
		assertTrue(stone.getX() < x && stone.getY() < y);
		// A hopping jackal of type 2 just above the stone meets it in the next tick.
		Jackal j = jackal(1, 2, stone.getX() - 20, stone.getY() - 12);
		tick(1);
		assertEquals(3, view.score);
		assertEquals(2, j.getState());
	}

	@Test
	public void aGroundJackalCarriesOffOneRabbitEvenWhenTwoReachIt() throws Exception {
		launch();
		List<Target> targets = get("targets");
		double x = targets.get(0).getX() - (double) get("cellWidth");
		// Both jackals sit one cell left of the first target at y 260, in state 3. After one step
		// only the first changes, to state 5, and three rabbits remain.
		Jackal first = jackal(3, 0, x, 260);
		Jackal second = jackal(3, 0, x, 260);
		tick(1);
		assertEquals(3, view.rabbits);
		assertEquals(Status.RABBIT_CAUGHT, targets.get(0).getState());
		assertEquals(5, first.getState());
		assertEquals(3, second.getState());
	}

	@Test
	public void noRabbitsLeftShowsTheFailPanel() throws Exception {
		prefs().edit().putInt("RABBITS", 0).commit();
		launch();
		tick(1);
		assertEquals(4, view.state);
	}

	@Test
	public void allJackalsGoneShowsTheBannerThenTheNextLevel() throws Exception {
		launch();
		tick(1);
		((List<?>) get("jackals")).clear();
		// The jackals are cleared after the first step. Two steps later the banner flag is set
		// while the level is still 0, and 21 more steps bring level 1 with two jackals.
		tick(2);
		assertTrue((Boolean) get("showNextLevel"));
		assertEquals(0, view.level);
		tick(21);
		assertFalse((Boolean) get("showNextLevel"));
		assertEquals(1, view.level);
		assertEquals(2, ((List<?>) get("jackals")).size());
	}

	@Test
	public void theLastLevelShowsSuccessAndLeavingKeepsANewGame() throws Exception {
		playTheLastLevel(500);
		assertEquals(5, view.state);
		tap(150, BUTTON_Y);
		assertTrue(controller.get().isFinishing());
		assertEquals(0, prefs().getInt("LEVEL", -1));
		assertEquals(0, prefs().getInt("SCORE", -1));
		assertEquals(4, prefs().getInt("RABBITS", -1));
	}

	@Test
	public void thePausePanelTogglesSoundResumesAndLeaves() throws Exception {
		launch();
		view.score = 9;
		// Pause, then x 280 turns sound off and x 350 resumes to state 1. After pausing again, x
		// 120 leaves, which must save score 9 and sound off.
		tap(STOP_X, STOP_Y);
		assertEquals(2, view.state);
		tap(280, BUTTON_Y);
		assertFalse(view.soundOn);
		tap(350, BUTTON_Y);
		assertEquals(1, view.state);
		tap(STOP_X, STOP_Y);
		tap(120, BUTTON_Y);
		assertTrue(controller.get().isFinishing());
		assertEquals(9, prefs().getInt("SCORE", -1));
		assertFalse(prefs().getBoolean("ISSOUNDON", true));
	}

	@Test
	public void newGameFromTheSuccessPanelResetsAndSaves() throws Exception {
		playTheLastLevel(30);
		tap(225, BUTTON_Y);
		tick(1);
		assertEquals(1, view.state);
		assertEquals(4, view.rabbits);
		assertEquals(4, ((List<?>) get("targets")).size());
		assertEquals(0, prefs().getInt("SCORE", -1));
		assertEquals(0, prefs().getInt("LEVEL", -1));
	}

	@Test
	public void theSubmitZonesOpenSubmitScore() throws Exception {
		launch();
		view.score = 17;
		tap(STOP_X, STOP_Y);
		tap(200, BUTTON_Y);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SubmitScore.class.getName(), intent.getComponent().getClassName());
		assertEquals(17, ((PendingScore) intent.getSerializableExtra("pending_score")).score);

		// Setting state 4 directly brings up the other panel without playing to it. Its zone at x
		// 300 must also start SubmitScore carrying score 17.
		view.state = 4;
		tap(300, BUTTON_Y);
		intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SubmitScore.class.getName(), intent.getComponent().getClassName());
		assertEquals(17, ((PendingScore) intent.getSerializableExtra("pending_score")).score);
		// Exactly two activities were started; nothing else is queued.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
