/*
 * Builds and sets up an activity under Robolectric and lets the main looper run for a while. It
 * then draws the decor view into a bitmap, saves it as a PNG and prints the visible texts. The
 * screen is 480 by 320 dp, landscape at mdpi, as set by the Config qualifiers, and drawing uses
 * native graphics.
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dorbevex.game.rabbitscombat.RabbitsWarrior;
import com.wiyun.game.GameSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the program's start on Robolectric. Starts the server stand-in, launches the game (or
 * -Dactivity=CLASS with -Dextras=name=value,name:int=1,name:boolean=true), runs it a while,
 * writes the screen to target/start.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		GameServer.ensureStarted();
		String name = System.getProperty("activity", "");
		Activity activity;
		if (name.isEmpty()) {
			activity = Robolectric.buildActivity(RabbitsWarrior.class).setup().get();
		} else {
			GameSession.setContext(RuntimeEnvironment.getApplication());
			// A name without a dot is looked up in com.wiyun.game. asSubclass throws
			// ClassCastException when the class is not an Activity.
			Class<? extends Activity> type = Class.forName(name.contains(".") ? name : "com.wiyun.game." + name)
					.asSubclass(Activity.class);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			// An unset or empty property splits into one empty entry, and entries without '=' are
			// skipped. A ':int' or ':boolean' suffix on the key picks the extra's type and is cut
			// off, so "level:int=3" puts the int 3 under "level".
			for (String extra : System.getProperty("extras", "").split(",")) {
				int eq = extra.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String key = extra.substring(0, eq), value = extra.substring(eq + 1);
				if (key.endsWith(":int")) {
					intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
				} else if (key.endsWith(":boolean")) {
					intent.putExtra(key.substring(0, key.length() - 8), Boolean.parseBoolean(value));
				} else {
					intent.putExtra(key, value);
				}
			}
			activity = Robolectric.buildActivity(type, intent).setup().get();
		}
		// Forty rounds of 100 ms run four seconds of scheduled main-looper work. The short real
		// sleeps give background threads actual time in between.
		for (int i = 0; i < 40; i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		View root = activity.getWindow().getDecorView();
		// The decor view must be laid out by now, because createBitmap throws on a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// Walks the tree depth first. Buttons and EditTexts also print here because they are
		// TextView subclasses.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
