/*
 * Creates the game view in onCreate, sizes it once and restarts its tick loop on each resume,
 * stops the loop and saves on pause, and saves and finishes when a touch leaves the view in state
 * 3; saving writes rabbits, score, level and the sound flag.
 */
package com.dorbevex.game.rabbitscombat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.wiyun.game.GameSession;

/**
 * The launcher: hosts the game view full screen, runs its tick loop while shown and keeps the
 * game in the view's preference file.
 */
public class RabbitsWarrior extends Activity {
	private GameView gameView;
	private boolean sized;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		GameSession.setContext(this);
		gameView = new GameView(this);
		setContentView(gameView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after the view is laid out, so it has its real size.
		gameView.post(new Runnable() {
			public void run() {
				// The size is set only on the first resume of this instance, so later resumes keep
				// the game's layout.
				if (!sized) {
					gameView.setScreenSize(gameView.getWidth(), gameView.getHeight());
					sized = true;
				}
				// Removing any pending tick first leaves exactly one queued, so the loop never
				// runs twice over.
				gameView.removeCallbacks(gameView);
				gameView.post(gameView);
			}
		});
	}

	@Override
	protected void onPause() {
		gameView.removeCallbacks(gameView);
		save();
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// State 3 is the leave button of the panels.
		if (gameView.state == 3 && !isFinishing()) {
			// The isFinishing check keeps later touch events of the same gesture from saving and
			// finishing again.
			save();
			finish();
		}
		return handled;
	}

	private void save() {
		SharedPreferences.Editor editor = getSharedPreferences("com.dorbevex.game.Rabbits_Warrior", MODE_PRIVATE).edit();
		// Example with 5 levels: level 5 is past the end, so a new game is stored.
		if (Levels.list != null && gameView.level >= Levels.list.size()) {
			// After the last level there is no level to restore: keep a new game, as state 0 does.
			editor.putInt("RABBITS", 4);
			editor.putInt("SCORE", 0);
			editor.putInt("LEVEL", 0);
		} else {
			editor.putInt("RABBITS", gameView.rabbits);
			editor.putInt("SCORE", gameView.score);
			editor.putInt("LEVEL", gameView.level);
		}
		editor.putBoolean("ISSOUNDON", gameView.soundOn);
		editor.commit();
	}
}
