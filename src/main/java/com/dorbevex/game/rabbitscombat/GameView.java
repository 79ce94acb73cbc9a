/*
 * Runs a slingshot game inside an Android view: the player drags a stone away from the band's
 * anchor and releases it to knock down jackals that run in, hop down the screen and then run along
 * the ground to carry off a row of rabbits. The constructors restore saved progress and load
 * sprites and sounds, and setScreenSize then lays out one of three size bands, places the first
 * stone and the rabbits, and builds a fresh random level list. Once started, run() is a tick that
 * reposts itself through postDelayed, so it runs on the UI thread together with onTouchEvent and
 * onDraw. The tick advances jackals, rabbits and stones and changes state and phase, while touches
 * change the current stone and the state. All of these share the state, phase and timer fields and
 * the stones, jackals and targets lists.
 */
package com.dorbevex.game.rabbitscombat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GameView extends View implements Runnable {
	private Context context;
	/**
	 * Milliseconds between ticks. The same value is added to each jackal's time and to timer every
	 * tick, so it sets both the frame rate and all game timing.
	 */
	private int tickLength = 50;
	/**
	 * True during the one-second pause after a level is cleared; drawGame shows the next-level
	 * image while it is set.
	 */
	private boolean showNextLevel = false;
	private int screenWidth;
	private int screenHeight;

	// 0 new game, 1 playing, 2 pause menu, 3 handled outside this view, 4 lost, 5 all levels done
	public int state = 1;
	private SoundPool soundPool;
	/**
	 * Keys 1 to 5 map to the die, touch, release, cheer and caught sounds; playSound takes these
	 * keys, not SoundPool ids.
	 */
	private HashMap<Integer, Integer> soundIds;
	public boolean soundOn;
	public int score;
	/**
	 * Zero-based index into Levels.list; the HUD shows level + 1.
	 */
	public int level;
	public int rabbits;
	/**
	 * Used two ways: after a clear it counts the 1000 ms pause, and during play it counts to 1000
	 * ms between random rabbit frame changes.
	 */
	private int timer;
	private int phase;
	private Paint paint = new Paint();

	private double crotchX;
	private double crotchY;

	/**
	 * Rabbits stand with their bottom on this line, and a hopping jackal whose bottom passes it
	 * lands and starts running.
	 */
	private int groundY;
	private int blockSize;

	private ArrayList<Stone> stones = new ArrayList<Stone>();
	/**
	 * The stone resting in the band. The stones list holds it together with every stone still in
	 * flight.
	 */
	private Stone currentStone = null;
	/**
	 * Largest distance, in pixels, that a dragged stone may sit from the anchor.
	 */
	private double reach;

	private double stoneWidth;
	private double stoneHeight;

	/**
	 * The band is drawn as two segments: an upper one from (bandStartX, bandStartY) to (bandMidX,
	 * bandMidY), stepped by x, and a lower one from (bandEndX, bandLowStartY) to (bandLowEndX,
	 * bandLowEndY), stepped by y.
	 */
	private double bandStartX, bandStartY, bandMidX, bandMidY, bandEndX, bandLowStartY, bandLowEndX, bandLowEndY;
	private double ropeLeftX, ropeTopY, ropeRightX, ropeLeftY;
	private double bandSag;
	/**
	 * Rest position of the stone and centre of the square a touch must land in to grab it.
	 */
	private double anchorX, anchorY;

	private ArrayList<Jackal> jackals = new ArrayList<Jackal>();
	private int spawnY;
	/**
	 * Multiplies every movement speed: 2 on the 800-wide layout, 1 on the others.
	 */
	private int speedScale;
	private double cellWidth;
	private double cellHeight;
	/**
	 * Indexed by jackal type (row) and frame column; hopping alternates between columns 0 and 2.
	 */
	private Bitmap[][] jackalFrames = new Bitmap[6][3];
	private Bitmap[] runFrames = new Bitmap[2];
	private Bitmap[] flyingFrames = new Bitmap[1];

	private ArrayList<Target> targets = new ArrayList<Target>();
	private double rabbitCellWidth;
	private double rabbitCellHeight;
	/**
	 * The 4-by-3 rabbit sheet, sliced row by row.
	 */
	private Bitmap[] rabbitFrames = new Bitmap[12];

	private Bitmap jackalBitmap;
	private Bitmap rabbitBitmap;
	private Bitmap stoneBitmap;
	private Bitmap crotchBitmap;
	private Bitmap bandBitmap;
	private Bitmap stopBitmap;
	private Bitmap menuOnBitmap;
	private Bitmap menuOffBitmap;
	private Bitmap failBitmap;
	private Bitmap successBitmap;
	private Bitmap nextLevelBitmap;

	/**
	 * A strip of ten equal digit glyphs; digitWidth is a tenth of its width and drawNumber picks a
	 * digit by its offset.
	 */
	private Bitmap numBitmap;
	private Bitmap scoreBitmap;
	private Bitmap levelBitmap;
	private float stopButtonX, stopButtonY;
	private double stopButtonWidth, stopButtonHeight;
	private float menuX, menuY;
	private float nextLevelX, nextLevelY;
	private float scoreX, levelX;
	private float hudY;
	private double scoreWidth, levelWidth;
	private double numHeight, digitWidth;
	private double menuWidth, menuHeight;
	private float touchX, touchY;

	/**
	 * Each of the three View constructors calls loadResources, so resources are ready whichever
	 * constructor inflates the view.
	 */
	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadResources();
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		loadResources();
	}

	public GameView(Context context) {
		super(context);
		this.context = context;
		loadResources();
	}

	private void loadResources() {
		// The defaults give a new game: four rabbits, score 0, level 0, sound on.
		SharedPreferences settings = context.getSharedPreferences("com.dorbevex.game.Rabbits_Warrior", Context.MODE_PRIVATE);
		rabbits = settings.getInt("RABBITS", 4);
		score = settings.getInt("SCORE", 0);
		level = settings.getInt("LEVEL", 0);
		soundOn = settings.getBoolean("ISSOUNDON", true);

		Resources r = getResources();
		jackalBitmap = BitmapFactory.decodeResource(r, R.drawable.jackal);
		rabbitBitmap = BitmapFactory.decodeResource(r, R.drawable.rabbit);
		stoneBitmap = BitmapFactory.decodeResource(r, R.drawable.stone);
		crotchBitmap = BitmapFactory.decodeResource(r, R.drawable.crotch);
		bandBitmap = BitmapFactory.decodeResource(r, R.drawable.band);
		stopBitmap = BitmapFactory.decodeResource(r, R.drawable.stop);
		menuOnBitmap = BitmapFactory.decodeResource(r, R.drawable.menuon);
		menuOffBitmap = BitmapFactory.decodeResource(r, R.drawable.menuoff);
		failBitmap = BitmapFactory.decodeResource(r, R.drawable.fail);
		successBitmap = BitmapFactory.decodeResource(r, R.drawable.success);
		numBitmap = BitmapFactory.decodeResource(r, R.drawable.num);
		scoreBitmap = BitmapFactory.decodeResource(r, R.drawable.score);
		levelBitmap = BitmapFactory.decodeResource(r, R.drawable.level);
		nextLevelBitmap = BitmapFactory.decodeResource(r, R.drawable.nextlevel);

		// The jackal sheet has three columns and six and a half rows: six full rows of frames plus
		// a half-height strip at the bottom. A 300 by 650 sheet gives 100 by 100 cells, with the
		// strip at y 600 and 50 high.
		int jackalCellWidth = (int) Calc.divide(jackalBitmap.getWidth(), 3);
		int jackalCellHeight = (int) Calc.divide(jackalBitmap.getHeight(), 6.5);
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 3; j++) {
				jackalFrames[i][j] = Bitmap.createBitmap(jackalBitmap, j * jackalCellWidth, i * jackalCellHeight, jackalCellWidth, jackalCellHeight);
			}

		// The half-height strip holds the two running frames in columns 0 and 1 and the falling
		// frame in column 2.
		runFrames[0] = Bitmap.createBitmap(jackalBitmap, 0, 6 * jackalCellHeight, jackalCellWidth, jackalCellHeight / 2);
		runFrames[1] = Bitmap.createBitmap(jackalBitmap, jackalCellWidth, 6 * jackalCellHeight, jackalCellWidth, jackalCellHeight / 2);
		flyingFrames[0] = Bitmap.createBitmap(jackalBitmap, 2 * jackalCellWidth, 6 * jackalCellHeight, jackalCellWidth, jackalCellHeight / 2);

		int rabbitCellWidth = (int) Calc.divide(rabbitBitmap.getWidth(), 4);
		int rabbitCellHeight = (int) Calc.divide(rabbitBitmap.getHeight(), 3);
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++) {
				// Frames go row by row, so row 2, column 1 lands at index 9.
				rabbitFrames[i * 4 + j] = Bitmap.createBitmap(rabbitBitmap, j * rabbitCellWidth, i * rabbitCellHeight, rabbitCellWidth, rabbitCellHeight);
			}
		// Stones are drawn centred on their position, so their size is kept for the half-size
		// offset in drawGame.
		stoneWidth = stoneBitmap.getWidth();
		stoneHeight = stoneBitmap.getHeight();

		cellWidth = jackalFrames[0][0].getWidth();
		cellHeight = jackalFrames[0][0].getHeight();

		this.rabbitCellWidth = rabbitFrames[0].getWidth();
		this.rabbitCellHeight = rabbitFrames[0].getHeight();

		// Only the sliced frames are used from here on, so the full sheets are no longer
		// referenced by this view.
		jackalBitmap = null;
		rabbitBitmap = null;

		// Lets the view take focus so it can receive key events.
		setFocusable(true);

		// Up to ten sounds can play at once, on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap<Integer, Integer>();
		soundIds.put(1, soundPool.load(getContext(), R.raw.die, 1));
		soundIds.put(2, soundPool.load(getContext(), R.raw.touch, 1));
		soundIds.put(3, soundPool.load(getContext(), R.raw.release, 1));
		soundIds.put(4, soundPool.load(getContext(), R.raw.cheer, 1));
		soundIds.put(5, soundPool.load(getContext(), R.raw.caught, 1));
	}

	/**
	 * Plays at the music stream's current share of its maximum, so 7 of 15 gives about 0.47 on
	 * both channels, at priority 1, with no loop and normal rate. Nothing plays while soundOn is
	 * false.
	 */
	private void playSound(int sound) {
		if (soundOn) {
			AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = streamVolumeCurrent / streamVolumeMax;
			soundPool.play(soundIds.get(sound), volume, volume, 1, 0, 1);
		}
	}

	/**
	 * Paints in back-to-front order, so later items cover earlier ones: HUD, stones, band,
	 * slingshot frame, jackals, rabbits, and finally the overlay for the current state.
	 */
	private void drawGame(Canvas canvas) {
		canvas.drawBitmap(levelBitmap, levelX, hudY, paint);
		drawNumber(canvas, level + 1, (int) (levelX + levelWidth), (int) hudY, (int) digitWidth, (int) numHeight);

		canvas.drawBitmap(scoreBitmap, scoreX, hudY, paint);
		drawNumber(canvas, score, (int) (scoreX + scoreWidth), (int) hudY, (int) digitWidth, (int) numHeight);

		for (Stone s : stones) {
			// Stone positions are centres, so the bitmap is shifted up and left by half its size.
			canvas.drawBitmap(s.getBitmap(), (float) Calc.subtract(s.getX(), Calc.divide(stoneWidth, 2)), (float) Calc.subtract(s.getY(), Calc.divide(stoneHeight, 2)), paint);
		}
		// Stamps bandBitmap at each whole x from start to middle, with y found by linear
		// interpolation. From (100, 200) to (110, 207), x 105 gives y 203. If bandMidX is not
		// right of bandStartX, nothing is drawn.
		for (int i = (int) bandStartX; i < (int) bandMidX; i++) {
			int j = (int) (bandStartY + (bandMidY - bandStartY) * (i - bandStartX) / (bandMidX - bandStartX));
			canvas.drawBitmap(bandBitmap, i, j, paint);
		}
		// When bandLowEndY does not exceed bandLowStartY the loop body never runs, so its division
		// is never reached.
		for (int j = (int) bandLowStartY; j < (int) bandLowEndY; j++) {
			int i = (int) (bandEndX + (bandLowEndX - bandEndX) / (bandLowEndY - bandLowStartY) * (j - bandLowStartY));
			canvas.drawBitmap(bandBitmap, i, j, paint);
		}
		canvas.drawBitmap(crotchBitmap, (float) crotchX, (float) crotchY, paint);
		for (Jackal j : jackals) {
			// Each jackal is translated to its position and then rotated about a point 15 px into
			// the sprite; the rotation only changes in state 2.
			Matrix matrix = new Matrix();
			matrix.setTranslate((float) j.getX(), (float) j.getY());
			matrix.postRotate(j.getRotation(), (float) j.getX() + 15, (float) j.getY() + 15);
			canvas.drawBitmap(j.getBitmap(), matrix, paint);
		}
		for (Target t : targets) {
			if (t.getState() == Status.RABBIT_SAFE || t.getState() == Status.RABBIT_CAUGHT) {
				canvas.drawBitmap(t.getBitmap(), t.getX(), (float) Calc.subtract(groundY, rabbitCellHeight), paint);
			}
		}

		// States 0 and 3 draw no overlay.
		switch (state) {
		case 1:
			canvas.drawBitmap(stopBitmap, stopButtonX, stopButtonY, paint);
			if (showNextLevel)
				canvas.drawBitmap(nextLevelBitmap, nextLevelX, nextLevelY, paint);
			break;
		case 2:
			if (soundOn)
				canvas.drawBitmap(menuOffBitmap, menuX, menuY, paint);
			else
				canvas.drawBitmap(menuOnBitmap, menuX, menuY, paint);
			break;
		case 4:
			canvas.drawBitmap(failBitmap, menuX, menuY, paint);
			break;
		case 5:
			canvas.drawBitmap(successBitmap, menuX, menuY, paint);
			break;
		}
	}

	/**
	 * Draws each digit by clipping to a one-digit window and drawing the whole strip shifted so
	 * the wanted glyph falls in it. For 37 at x 100 with 20 px digits, digit 3 is clipped to 100
	 * to 120 and the strip is drawn at 40, and digit 7 is clipped to 120 to 140 and the strip is
	 * drawn at -20. A minus sign is never drawn.
	 */
	private void drawNumber(Canvas canvas, int num, int x, int y, int digitWidth, int digitHeight) {
		String number = "" + Math.abs(num);
		for (int i = 0; i < number.length(); i++) {
			// The save and restore pair keeps each digit's clip from narrowing the next one.
			canvas.save();
			canvas.clipRect(i * digitWidth + x, y, (i + 1) * digitWidth + x, y + digitHeight);
			int col = Integer.parseInt(number.charAt(i) + "");
			canvas.drawBitmap(numBitmap, x + (i - col) * digitWidth, y, paint);
			canvas.restore();
		}
	}

	/**
	 * Appends one rabbit per remaining life, right-aligned with a step of 1.1 cell widths, each
	 * with a random frame. With width 800, 4 rabbits and 50 px cells, startX is 580 and rabbits
	 * sit at 580, 635, 690 and 745. The list is not cleared here.
	 */
	private void spawnRabbits() {
		int startX = (int) (screenWidth - rabbits * rabbitCellWidth * 1.1);
		for (int i = 0; i < rabbits; i++) {
			Target t = new Target(Status.RABBIT_SAFE, rabbitFrames[(int) (Math.random() * 12)], (int) (startX + 1.1 * rabbitCellWidth * i));
			targets.add(t);
		}
	}

	/**
	 * Places a new stone at the anchor and puts the band back in its rest shape with the same
	 * formulas as setScreenSize. A released stone stays in stones and keeps flying while this one
	 * waits.
	 */
	private void initStone() {
		currentStone = new Stone(stoneBitmap, anchorX, anchorY, (float) (cellWidth * 0.95));
		stones.add(currentStone);
		bandStartX = ropeLeftX;
		bandStartY = ropeTopY;
		bandMidX = bandStartX + (ropeRightX - ropeLeftX) / 2;
		bandMidY = bandStartY + bandSag;
		bandEndX = ropeRightX - (ropeRightX - ropeLeftX) / 2;
		bandLowStartY = ropeLeftY;
		bandLowEndX = ropeRightX;
		bandLowEndY = bandLowStartY + bandSag;
	}

	/**
	 * Must run before run() ticks in state 1, which reads Levels.list and these layout fields.
	 * Widths of 800 and above get the large layout, 480 to 799 the 480 one and narrower ones the
	 * 320 one.
	 */
	public final void setScreenSize(int w, int h) {
		// Each call adds another stone and another row of rabbits to the lists.
		screenWidth = w;
		screenHeight = h;

		if (w >= 800) {
			spawnY = 60;
			groundY = screenHeight - 60;
			blockSize = 100;
			speedScale = 2;

			// A row of four rabbits spans 4.4 cell widths, so with four rabbits the slingshot's
			// right edge meets the row's left edge.
			crotchX = screenWidth - rabbitCellWidth * 4.4 - crotchBitmap.getWidth();
			crotchY = screenHeight - 200;
			// The rope points are fixed offsets into the slingshot image, and the band hangs
			// between them.
			ropeLeftX = crotchX + 28;
			ropeTopY = crotchY + 18;
			ropeRightX = ropeLeftX + 23;
			ropeLeftY = ropeTopY;
			bandStartX = ropeLeftX;
			bandStartY = ropeTopY;
			bandMidX = bandStartX + (ropeRightX - ropeLeftX) / 2;
			// bandSag is how far the band sags below the rope points at rest. The anchor ends up
			// at the band's lowest middle point, where a stone rests and where a drag must start.
			bandSag = 7;
			bandMidY = bandStartY + bandSag;
			bandEndX = ropeRightX - (ropeRightX - ropeLeftX) / 2;
			bandLowStartY = ropeLeftY;
			bandLowEndX = ropeRightX;
			bandLowEndY = bandLowStartY + bandSag;

			// At rest bandEndX equals bandMidX, halfway between the rope points: here ropeLeftX +
			// 11.5 across and ropeTopY + 7 down.
			anchorX = bandEndX;
			anchorY = bandMidY;
			reach = 90;

			// Leaves a margin of a tenth of the button's width at the right edge.
			stopButtonX = (float) (w - stopBitmap.getWidth() * 1.1);
			stopButtonY = 150;
			hudY = 60;
			scoreX = w - 200;
			levelX = w - 340;
		} else if (w >= 480) {
			spawnY = 40;
			groundY = screenHeight - 45;
			blockSize = 50;
			speedScale = 1;

			crotchX = screenWidth - rabbitCellWidth * 4.4 - crotchBitmap.getWidth();
			crotchY = screenHeight - 140;
			ropeLeftX = crotchX + 21;
			ropeTopY = crotchY + 12;
			ropeRightX = ropeLeftX + 12;
			ropeLeftY = ropeTopY;
			bandStartX = ropeLeftX;
			bandStartY = ropeTopY;
			bandMidX = bandStartX + (ropeRightX - ropeLeftX) / 2;
			bandSag = 5;
			bandMidY = bandStartY + bandSag;
			bandEndX = ropeRightX - (ropeRightX - ropeLeftX) / 2;
			bandLowStartY = ropeLeftY;
			bandLowEndX = ropeRightX;
			bandLowEndY = bandLowStartY + bandSag;

			anchorX = bandEndX;
			anchorY = bandMidY;
			reach = 60;

			stopButtonX = (float) (w - stopBitmap.getWidth() * 1.1);
			stopButtonY = 90;
			hudY = 40;
			scoreX = w - 120;
			levelX = w - 220;
		} else {
			spawnY = 30;
			groundY = screenHeight - 35;
			blockSize = 40;
			speedScale = 1;

			crotchX = screenWidth - rabbitCellWidth * 4.4 - crotchBitmap.getWidth();
			crotchY = screenHeight - 105;
			ropeLeftX = crotchX + 14;
			ropeTopY = crotchY + 8;
			ropeRightX = ropeLeftX + 12;
			ropeLeftY = ropeTopY;
			bandStartX = ropeLeftX;
			bandStartY = ropeTopY;
			bandMidX = bandStartX + (ropeRightX - ropeLeftX) / 2;
			bandSag = 4;
			bandMidY = bandStartY + bandSag;
			bandEndX = ropeRightX - (ropeRightX - ropeLeftX) / 2;
			bandLowStartY = ropeLeftY;
			bandLowEndX = ropeRightX;
			bandLowEndY = bandLowStartY + bandSag;

			anchorX = bandEndX;
			anchorY = bandMidY;
			reach = 50;

			stopButtonX = (float) (w - stopBitmap.getWidth() * 1.1);
			stopButtonY = 90;
			hudY = 40;
			scoreX = w - 100;
			levelX = w - 165;
		}

		stopButtonWidth = stopBitmap.getWidth();
		stopButtonHeight = stopBitmap.getHeight();
		menuWidth = menuOnBitmap.getWidth();
		menuHeight = menuOnBitmap.getHeight();
		// w / 2 and h / 2 are integer divisions before the double half-size is subtracted.
		menuX = (float) (w / 2 - menuWidth / 2);
		menuY = (float) (h / 2 - menuHeight / 2);
		nextLevelX = w / 2 - nextLevelBitmap.getWidth() / 2;
		nextLevelY = h / 2 - nextLevelBitmap.getHeight() / 2;
		scoreWidth = scoreBitmap.getWidth();
		levelWidth = levelBitmap.getWidth();
		numHeight = numBitmap.getHeight();
		// Integer division, so any remainder of the strip width is ignored.
		digitWidth = numBitmap.getWidth() / 10;

		initStone();
		spawnRabbits();
		phase = Status.PHASE_START;

		// init levels
		Levels.list = new ArrayList<int[]>();
		Levels.list.add(new int[] { 0, 0 });
		for (int i = 0; i < 2; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 2), (int) (Math.random() * 2) });
		for (int i = 0; i < 3; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 3), (int) (Math.random() * 3), (int) (Math.random() * 3) });
		for (int i = 0; i < 3; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 4) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 4), (int) (Math.random() * 4) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 4), (int) (Math.random() * 5) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 5), (int) (Math.random() * 5) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 5), (int) (Math.random() * 6) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 4),
					(int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 4), (int) (Math.random() * 5), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 4), (int) (Math.random() * 5), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 5), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 5; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 10; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 10; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 10; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6) });
		for (int i = 0; i < 10; i++)
			Levels.list.add(new int[] { (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6), (int) (Math.random() * 6),
					(int) (Math.random() * 6) });
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Adds anti-aliasing and bitmap filtering to every draw on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		// The clip uses the size from setScreenSize; before that call both are 0 and nothing
		// shows.
		canvas.clipRect(0, 0, screenWidth, screenHeight);
		canvas.save();
		drawGame(canvas);
		canvas.restore();
	}

	// The view leaves its window when the Activity is destroyed; the sounds go with it.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		soundPool.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only states 1, 2, 4 and 5 react to touches. Play takes grab, drag and release, while the
	 * menus take presses only.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		switch (state) {
		case 1:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The stop-button test and the grab test both run, so a press inside both pauses
				// and grabs at once.
				if (touchX > stopButtonX && touchX < stopButtonX + stopButtonWidth && touchY > stopButtonY && touchY < stopButtonY + stopButtonHeight) {
					state = 2;
				}
				if (currentStone != null) {
					// The grab area is an 80 by 80 square centred on the anchor.
					if (touchX > Calc.subtract(anchorX, 40) && touchX < Calc.add(anchorX, 40) && touchY > Calc.subtract(anchorY, 40) && touchY < Calc.add(anchorY, 40)) {
						currentStone.setState(Status.STONE_HELD);
						playSound(2);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currentStone != null) {
					if (currentStone.getState() == Status.STONE_HELD) {
						currentStone.setState(Status.STONE_FLYING);
						playSound(3);
						// Replaces currentStone, so the released stone is moved only by the stone
						// loop in run.
						initStone();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentStone != null) {
					if (currentStone.getState() == Status.STONE_HELD) {
						// Clamping to at least 1 px right of and below the anchor limits the pull
						// to down and right and keeps the atan divisor above zero.
						if (touchX < Calc.add(anchorX, 1))
							touchX = (float) Calc.add(anchorX, 1);
						if (touchY < Calc.add(anchorY, 1))
							touchY = (float) Calc.add(anchorY, 1);
						// For a pull of 30 across and 40 down, angle is atan(40 / 30), about 0.93.
						double angle = Math.atan(Calc.divide(Calc.subtract(touchY, anchorY), Calc.subtract(touchX, anchorX)));
						// keep the pull angle between 0.1 and PI/2 - 0.1
						if (angle <= 0.1)
							angle = 0.1;
						if (angle >= 1.4707963267948965)
							angle = 1.4707963267948965;
						currentStone.setAngle(angle);

						// Inside reach the stone follows the finger. Outside it the stone is put
						// on the reach circle along the angle: a pull of 90 across and 120 down,
						// with reach 90, puts it at 54 across and 72 down from the anchor.
						if (Calc.add(Calc.multiply(Calc.subtract(touchX, anchorX), Calc.subtract(touchX, anchorX)), Calc.multiply(Calc.subtract(touchY, anchorY), Calc.subtract(touchY, anchorY))) < Calc
								.multiply(reach, reach)) {
							currentStone.setX(touchX);
							currentStone.setY(touchY);
						} else {
							currentStone.setX(Calc.add(anchorX, Calc.multiply(reach, Math.cos(currentStone.getAngle()))));
							currentStone.setY(Calc.add(anchorY, Calc.multiply(reach, Math.sin(currentStone.getAngle()))));
						}

						// bandStartX equals ropeLeftX and bandStartY equals ropeTopY, so the upper
						// segment ends exactly at the stone; bandLowEndY likewise becomes the
						// stone's y.
						bandMidX = bandStartX + Calc.subtract(currentStone.getX(), ropeLeftX);
						bandMidY = bandStartY + Calc.subtract(currentStone.getY(), ropeTopY);

						bandLowEndY = bandLowStartY + Calc.subtract(currentStone.getY(), ropeLeftY);

						// The lower segment always runs from the smaller x to the larger, from the
						// stone to the right rope point or the reverse.
						if (touchX < ropeRightX) {
							bandEndX = currentStone.getX();
							bandLowEndX = ropeRightX;
						} else {
							bandEndX = ropeRightX;
							bandLowEndX = currentStone.getX();
						}
					}
				}
				break;
			}
			break;
		case 2:
			switch (event.getAction()) {
			// Only a press acts in the pause menu. State 1 resumes the tick, and state 3 is left
			// to code outside this view.
			case MotionEvent.ACTION_DOWN:
				// Pause-menu buttons share one row at 69% to 90% of the image height. From left:
				// state 3 at 0-26%, the ScoreSubmitter.submit call at 28-50%, the sound toggle at 52-75% and resume
				// at 78-100% of its width.
				if (touchY > menuY + menuHeight * 0.69 && touchY < menuY + menuHeight * 0.9) {
					if (touchX > menuX && touchX < menuX + menuWidth * 0.26) {
						state = 3;
					}
					if (touchX > menuX + menuWidth * 0.28 && touchX < menuX + menuWidth * 0.5) {
						com.wiyun.game.ScoreSubmitter.submit("YOUR_LEADERBOARD_ID", score);
					}
					if (touchX > menuX + menuWidth * 0.52 && touchX < menuX + menuWidth * 0.75) {
						soundOn = !soundOn;
					}
					if (touchX > menuX + menuWidth * 0.78 && touchX < menuX + menuWidth) {
						state = 1;
					}
				}
				break;
			}
			break;
		// Only a press in the button row acts, as in the pause menu.
		// Zones: 11-31% state 3, 35-55% state 0, 58-84% the ScoreSubmitter.submit call.
		case 4:
		case 5:
			if (event.getAction() != MotionEvent.ACTION_DOWN)
				break;
			if (touchY > menuY + menuHeight * 0.69 && touchY < menuY + menuHeight * 0.9) {
				if (touchX > menuX + menuWidth * 0.11 && touchX < menuX + menuWidth * 0.31) {
					state = 3;
				}
				if (touchX > menuX + menuWidth * 0.35 && touchX < menuX + menuWidth * 0.55) {
					// State 0 makes the next tick reset rabbits, score and level and start again.
					state = 0;
				}
				if (touchX > menuX + menuWidth * 0.58 && touchX < menuX + menuWidth * 0.84) {
					com.wiyun.game.ScoreSubmitter.submit("YOUR_LEADERBOARD_ID", score);
				}
			}
			break;
		}
		// Returning true for every event keeps the rest of the gesture, the moves and the lift,
		// coming to this view after the press.
		return true;
	}

	/**
	 * One game tick. The view reposts itself every tickLength ms, about 20 times a second; states
	 * other than 0 and 1 only redraw.
	 */
	public void run() {
		// The break statements leave only the switch, so invalidate and the repost at the end run
		// on every tick in every state.
		switch (state) {
		case 0: {
			// Stones are kept, and Levels.list is not rebuilt, so a new game replays the same
			// level set.
			jackals.clear();
			targets.clear();
			rabbits = 4;
			score = 0;
			level = 0;
			SharedPreferences.Editor editor = context.getSharedPreferences("com.dorbevex.game.Rabbits_Warrior", Context.MODE_PRIVATE).edit();
			editor.putInt("RABBITS", rabbits);
			editor.putInt("SCORE", score);
			editor.putInt("LEVEL", level);
			// commit writes the reset values synchronously before play resumes.
			editor.commit();
			spawnRabbits();
			phase = Status.PHASE_START;
			state = 1;
			break;
		}
		case 1:
			// Rabbits leave targets only once carried off the screen, so the game is lost after
			// the last caught rabbit goes past the left edge. The rest of this tick still runs.
			if (targets.size() == 0)
				state = 4;
			if (phase == Status.PHASE_CLEARED) {
				showNextLevel = true;
				// With ticks of 50 ms the pause lasts 20 ticks, and the break skips all movement
				// until it ends. timer was set to 0 when the level was cleared.
				if (timer < 1000) {
					timer += tickLength;
					break;
				} else {
					showNextLevel = false;
					timer = 0;
					level++;
					// Past the last level the state becomes 5 and the phase stays cleared, so
					// later ticks only redraw.
					if (level < Levels.list.size())
						phase = Status.PHASE_START;
					else
						state = 5;
				}
			}

			if (phase == Status.PHASE_START) {
				int[] types = Levels.list.get(level);
				for (int i = 0; i < types.length; i++) {
					Jackal j = new Jackal(runFrames[0], spawnY, new Point(blockSize, blockSize), types[i]);
					// Jackals leave 900 ms apart: with ticks of 50 ms the first moves on the first
					// tick and the second after 18 ticks.
					j.setDelay(i * 900);
					jackals.add(j);
				}
				phase = Status.PHASE_PLAYING;
			}
			if (targets.size() > 0) {
				timer += tickLength;
				// Exact equality works only because timer starts at 0 and grows by tickLength.
				// With 50 it reaches 1000 after 20 ticks (one second), but a step that does not
				// divide 1000 would skip past it and the rabbit frames would never change.
				if (timer == 1000) {
					int rabbitIndex = (int) (Math.random() * targets.size());
					int frameIndex = (int) (Math.random() * 12);
					targets.get(rabbitIndex).setBitmap(rabbitFrames[frameIndex]);
					timer = 0;
				}
			}
			for (Iterator<Target> it = targets.iterator(); it.hasNext();) {
				Target t = it.next();
				if (t.getState() == Status.RABBIT_SAFE) {
					for (Jackal j : jackals) {
						// Only a jackal running along the ground (state 3) catches a rabbit, as
						// soon as its right edge reaches the rabbit's left edge; the jackal then
						// carries it off (state 5). One rabbit is caught by one jackal.
						if (j.getState() == 3)
							if (Calc.add(j.getX(), cellWidth) >= t.getX()) {
								rabbits--;
								t.setState(Status.RABBIT_CAUGHT);
								j.setState(5);
								playSound(5);
								break;
							}
					}
				}
				if (t.getState() == Status.RABBIT_CAUGHT) {
					// The cast applies to ESCAPE_SPEED alone. A caught rabbit moves left by the
					// same step as the jackal carrying it, so the two travel together.
					t.setX(t.getX() - (int) Status.ESCAPE_SPEED * speedScale);
				}
				// A rabbit leaves the list once it is fully past either side of the screen.
				if (t.getX() > screenWidth || t.getX() + rabbitCellWidth < 0)
					it.remove();
			}

			// Jackals are removed only after leaving the screen, so a level is cleared when every
			// jackal has fallen away or run off. The cheer plays and timer restarts for the pause.
			if (jackals.size() == 0) {
				phase = Status.PHASE_CLEARED;
				playSound(4);
				timer = 0;
			} else {
				// jackal states: 0 waiting, 1 hopping, 2 hit and falling, 3 running in, 4 gone, 5 carrying a rabbit away
				for (Iterator<Jackal> itj = jackals.iterator(); itj.hasNext();) {
					Jackal j = itj.next();
					j.addTime(tickLength);
					if (j.getState() == 0) {
						if (j.getTime() >= j.getDelay())
							j.setState(3);
					} else if (j.getState() == 1) {
						// Drift is -2 to 3 px, and it is applied only while the new x stays
						// between blockSize and 10 px left of the slingshot.
						int drift = (int) (Math.random() * 6) - 2;
						// Only the random part is scaled. With a base of 3, a range of 2 and
						// speedScale 2, the step is 3, 5 or 7 px.
						int hopStep = Hop.getBaseSpeed(j.getType()) + (int) (Math.random() * (Hop.getSpeedRange(j.getType()) + 1)) * speedScale;
						j.setY(Calc.add(j.getY(), hopStep));
						double nextX = Calc.add(j.getX(), drift);
						if (nextX < crotchX - 10 && nextX > blockSize)
							j.setX(Calc.add(j.getX(), drift));
						// time % 400 < 200 switches frames every 200 ms, which is four ticks at 50
						// ms.
						if (j.getTime() % 400 < 200)
							j.setBitmap(jackalFrames[j.getType()][0]);
						else
							j.setBitmap(jackalFrames[j.getType()][2]);
					} else if (j.getState() == 2) {
						j.rotate();
						j.setY(Calc.add(j.getY(), Status.FALL_SPEED * speedScale));
						j.setBitmap(flyingFrames[0]);
					} else if (j.getState() == 3) {
						j.setX(Calc.add(j.getX(), Status.RUN_SPEED * speedScale));
						if (j.getTime() % 400 < 200)
							j.setBitmap(runFrames[0]);
						else
							j.setBitmap(runFrames[1]);
						// Turning to hop raises the jackal by half a cell because the running
						// frame is half height. If a landed jackal is still past its target's x,
						// this switch and the landing check below both fire in one tick, so it
						// stays running with its y unchanged.
						if (j.getX() > j.getTarget().getX()) {
							j.setState(1);
							j.setY(Calc.subtract(j.getY(), Calc.divide(cellHeight, 2)));
							if (j.getTime() % 400 < 200)
								j.setBitmap(jackalFrames[j.getType()][0]);
							else
								j.setBitmap(jackalFrames[j.getType()][2]);
						}
					} else if (j.getState() == 5) {
						j.setX(Calc.subtract(j.getX(), Status.ESCAPE_SPEED * speedScale));
						if (j.getTime() % 400 < 200)
							j.setBitmap(runFrames[0]);
						else
							j.setBitmap(runFrames[1]);
					}
					// Landing lowers the jackal by half a cell, so its half-height running frame
					// sits on the ground.
					if (j.getState() == 1 && Calc.add(j.getY(), cellHeight) > groundY) {
						j.setY(Calc.add(j.getY(), Calc.divide(cellHeight, 2)));
						if (j.getTime() % 400 < 200)
							j.setBitmap(runFrames[0]);
						else
							j.setBitmap(runFrames[1]);
						j.setState(3);
					}
					boolean hit = false;
					// Only hopping jackals can be hit. A stone hits when its centre lies strictly
					// inside the jackal's top half: with a 100 px cell at (300, 200), that means x
					// between 300 and 400 and y between 200 and 250.
					if (j.getState() == 1) {
						for (Iterator<Stone> it = stones.iterator(); it.hasNext();) {
							Stone s = it.next();
							if (s.getState() == Status.STONE_FLYING)
								if (s.getX() < Calc.add(j.getX(), cellWidth) && s.getX() > j.getX() && s.getY() > j.getY()
										&& s.getY() < Calc.add(j.getY(), Calc.divide(cellHeight, 2))) {
									s.setState(Status.STONE_HIT);
									hit = true;
									break;
								}
						}
					}
					if (hit) {
						// A type-0 jackal scores 1 point and a type-5 jackal scores 6.
						score += j.getType() + 1;
						j.setState(2);
						playSound(1);
					}
					// A jackal past the right or left edge, or below the bottom, is removed on the
					// same tick.
					if (j.getX() > screenWidth || j.getX() + cellWidth < 0 || j.getY() > screenHeight) {
						j.setState(4);
					}
					if (j.getState() == 4)
						itj.remove();
				}
			}

			// A flying stone moves against its pull angle. The angle stays between 0.1 and about
			// 1.47, so cosine and sine are positive and every step goes up and left; leaving by
			// the left or top edge is therefore the only way a stone is lost. Stones marked as hit
			// are removed here.
			for (Iterator<Stone> its = stones.iterator(); its.hasNext();) {
				Stone s = its.next();
				if (s.getState() == Status.STONE_FLYING) {
					s.setX(Calc.subtract(s.getX(), Calc.multiply(s.getSpeed(), Math.cos(s.getAngle()))));
					s.setY(Calc.subtract(s.getY(), Calc.multiply(s.getSpeed(), Math.sin(s.getAngle()))));
					if (s.getX() < 0 || s.getY() < 0) {
						s.setState(Status.STONE_LOST);
						its.remove();
					}
				} else if (s.getState() == Status.STONE_HIT)
					its.remove();
			}
			break;
		}

		// Redraws and queues the next tick, whatever the state.
		invalidate();
		postDelayed(this, tickLength);
	}

}
