/*
 * Drives the home screen's ad bar and several support helpers under Robolectric, against a
 * GameServer session made fresh for each test. setUp creates the session and one user. Tests that
 * open a screen keep its ActivityController in controller so tearDown can pause, stop and destroy
 * it. The ad tests log in, open HomeV3 through openHome and wait for AdView to get its container.
 * They then tap through tap(), which waits until the server has recorded the click before it reads
 * the started Intent. The last tests call TeaCipher, Md5Util, RelativeTimeFormatter,
 * PlatformTrustManager and DialogFactory directly.
 */
package com.wiyun.game;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.wiyun.game.ad.AdView;
import com.wiyun.game.support.DialogFactory;
import com.wiyun.game.support.RelativeTimeFormatter;
import com.wiyun.game.support.Rotate3dAnimation;
import com.wiyun.game.support.TeaCipher;
import com.wiyun.game.support.PlatformTrustManager;
import com.wiyun.game.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Map;

import stub.GameServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class AdsTest {
	private GameServer server;
	private GameServer.User user;
	/**
	 * Stays null in tests that open no screen, which is why tearDown checks it before tearing
	 * down.
	 */
	private ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		server = Sdk.newSession();
		user = Sdk.createUser(server, "Ads");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * INTERNET is granted before the activity is built because setup() already runs the first ad
	 * fetch; aFailedFetch… relies on that fetch failing without it. A layout without R.id.ad_view
	 * makes this return null.
	 */
	private AdView openHome(boolean internet) {
		if (internet) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		}
		controller = Robolectric.buildActivity(HomeV3.class).setup();
		return (AdView) controller.get().findViewById(R.id.ad_view);
	}

	/** Taps the ad shown and returns what it opened and the click the stand-in recorded. */
	private Intent tap(AdView adView, String site) throws Exception {
		// Child 0 is the ad now shown; after a flip the bar still holds exactly one child, as the
		// first test checks.
		View ad = adView.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// DOWN at (10,10), a 2-pixel MOVE at 20 ms and UP at 50 ms; the tests expect this small
		// move to still count as a tap.
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The finger moves a little before it lifts.
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 12, 12, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 12, 0));
		// The click reaches the server asynchronously, so this polls. Matching both q and r keeps
		// an earlier click on another site from satisfying the wait. getNextStartedActivity then
		// consumes one started Intent per tap.
		Sdk.waitFor(() -> clicks().stream().anyMatch(c -> c.get("q").equals(site) && c.get("r").equals("rabbits-warrior")));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * The server appends clicks from another thread, so the list is copied under its lock and tap
	 * streams over the copy.
	 */
	private ArrayList<Map<String, String>> clicks() {
		synchronized (server) {
			return new ArrayList<Map<String, String>>(server.adClicks);
		}
	}

	@Test
	public void anAdArrivesInTheHomeBarFlipsOnRefreshAndATapOpensItsTarget() throws Exception {
		Sdk.logIn(user);
		AdView adView = openHome(true);
		// hasContainer turning true means an ad was fetched and placed in the bar.
		Sdk.waitFor(() -> adView.hasContainer());
		View first = adView.getChildAt(0);
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.footer_view).getVisibility());
		assertEquals(View.VISIBLE, first.getVisibility());
		// Under the mdpi qualifier 1 dp is 1 px, so the ad's 50 is in pixels.
		assertEquals(50, first.getHeight());
		// The ad sits below the top of its bar; a tap on it still opens it.
		adView.setPadding(0, 20, 0, 0);
		// Idling lets the relayout caused by the new padding run before the top is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(20, first.getTop());
		// The stand-in's first ad for this user is the web one: a tap opens its page.
		Intent web = tap(adView, "site-web");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:" + GameServer.PORT + "/adv/p/site-web", web.getDataString());

		// A refresh (what the refresh timer does) brings the next ad, which flips in.
		adView.loadAd();
		Sdk.waitFor(() -> adView.getAnimation() instanceof Rotate3dAnimation);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, adView.getChildCount());
		assertNotSame(first, adView.getChildAt(0));
		assertEquals(View.VISIBLE, adView.getChildAt(0).getVisibility());
		// A phone ad dials its number (without CALL_PHONE the dialer opens).
		Intent call = tap(adView, "site-call");
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
	}

	@Test
	public void anAdWhoseTextHasALineFeedIsDrawn() throws Exception {
		// The server's first "ad" record is edited in place, and put returns the old text. The
		// finally block restores it so other tests see the original ad.
		Map<String, String> webAd = server.records("ad").get(0);
		String text = webAd.put("t", "Rabbits Warrior:\nnew levels every week");
		try {
			Sdk.logIn(user);
			AdView adView = openHome(true);
			Sdk.waitFor(() -> adView.hasContainer());
			// Like a device's canvas, this one throws on a null text.
			ArrayList<String> lines = new ArrayList<String>();
			adView.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(480, 50, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String line, float x, float y, Paint paint) {
					lines.add(line.trim());
				}
			});
			assertEquals("Rabbits Warrior:", lines.get(0));
			// The draw is also expected to log no onDraw exception under the WiYun tag.
			assertTrue(ShadowLog.getLogsForTag("WiYun").stream().noneMatch(l -> l.msg.startsWith("Exception raised during onDraw")));
		} finally {
			webAd.put("t", text);
		}
	}

	@Test
	public void theRefreshTimerStopsWhenTheAdBarLeavesItsLayoutAndStartsWhenItIsBack() throws Exception {
		Sdk.logIn(user);
		AdView adView = openHome(true);
		// Refreshing every 30 s; only the ad package sets the interval.
		Field interval = AdView.class.getDeclaredField("refreshInterval");
		Field timer = AdView.class.getDeclaredField("refreshTimer");
		interval.setAccessible(true);
		timer.setAccessible(true);
		interval.setInt(adView, 30);
		// Window focus is what starts the timer here, once an interval is set.
		controller.windowFocusChanged(true);
		assertNotNull(timer.get(adView));
		// Removing the bar, which is the ad view's parent, from the footer detaches the ad view
		// and clears its timer. Adding the bar back restarts it.
		ViewGroup bar = (ViewGroup) adView.getParent();
		ViewGroup footer = (ViewGroup) bar.getParent();
		footer.removeView(bar);
		assertNull(timer.get(adView));
		footer.addView(bar);
		assertNotNull(timer.get(adView));
	}

	@Test
	public void aFailedFetchHidesTheEmptyBarAndLetsTheNextFetchRun() throws Exception {
		Sdk.logIn(user);
		// Without the INTERNET permission the fetch fails with an exception.
		AdView adView = openHome(false);
		Sdk.waitFor(() -> ShadowLog.getLogsForTag("WiYun").stream()
				.anyMatch(l -> l.msg.equals("Unhandled exception requesting a fresh ad.")));
		// The 3 s idle gives the failure handler time to hide the bar before the visibility check.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, adView.getVisibility());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// loadAd runs on every poll, so the check does not hang on any single fetch; it passes
		// once a fetch made after the grant fills the container.
		Sdk.waitFor(() -> {
			adView.loadAd();
			return adView.hasContainer();
		});
	}

	@Test
	public void aLoginAtTheHomeSendsOneStatsReport() throws Exception {
		// A known user who is not logged in yet: the home logs them in.
		GameSession.getCurrentUser().setUserId(user.id);
		openHome(true);
		Sdk.waitFor(() -> GameSession.isLoggedIn());
		Sdk.waitFor(() -> reports() > 0);
		synchronized (server) {
			Map<String, String> report = server.reports.stream().filter(r -> user.id.equals(r.get("u"))).findFirst().get();
			// The id that the setting wiyun_stats_token encodes.
			assertEquals("1381524", report.get("a"));
		}
		// The second count, 200 ms later, catches a duplicate report sent after the first; exactly
		// one may exist.
		Thread.sleep(200);
		assertEquals(1, reports());
	}

	/**
	 * Counts only this user's reports, under the server lock because reports arrive on another
	 * thread.
	 */
	private long reports() {
		synchronized (server) {
			return server.reports.stream().filter(r -> user.id.equals(r.get("u"))).count();
		}
	}

	@Test
	public void teaCipherDecryptsWhatItEncrypted() {
		byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
		byte[] plain = "carrots for all rabbits".getBytes(StandardCharsets.UTF_8);
		// Traced for this input: 1 length byte + 7 filler + 2 + 23 text bytes + 7 zeros = 40. The
		// filler count is what brings the total to a multiple of 8.
		byte[] sealed = new TeaCipher().encrypt(plain, key);
		// A length byte, 0 to 7 filler bytes and 2 more, the text and 7 zero bytes: 5 blocks of 8.
		assertEquals(40, sealed.length);
		assertArrayEquals(plain, new TeaCipher().decrypt(sealed, key));
		// A wrong key makes decrypt return null rather than throw.
		assertNull(new TeaCipher().decrypt(sealed, "fedcba9876543210".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void md5UtilGivesTheHexDigest() {
		// Both overloads, String and byte[], are checked against the standard digests of "abc" and
		// of empty input.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.hexDigest("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.hexDigest(new byte[0]));
	}

	@Test
	public void relativeTimeFormatterSaysHowLongAgo() {
		Context context = RuntimeEnvironment.getApplication();
		RelativeTimeFormatter formatter = new RelativeTimeFormatter(false);
		long now = System.currentTimeMillis();
		// Zero elapsed time still reads "1 s ago". 90 s rounds down to "1 min". 2 h 20 s shows
		// only hours because the minutes are zero. 125 min 1 s gives "2 h 5 min".
		assertEquals("1 s ago", formatter.format(context, now));
		assertEquals("1 min ago", formatter.format(context, now - 90 * 1000));
		assertEquals("2 h ago", formatter.format(context, now - 2 * 3600 * 1000 - 20 * 1000));
		assertEquals("2 h 5 min ago", formatter.format(context, now - 125 * 60 * 1000 - 1000));
		// Older dates show the time of day on a 24-hour clock.
		Calendar afternoon = Calendar.getInstance();
		// Going back one year makes the date old enough for the absolute format. The month prints
		// unpadded, so March is "3".
		afternoon.set(afternoon.get(Calendar.YEAR) - 1, Calendar.MARCH, 10, 15, 30);
		assertEquals(afternoon.get(Calendar.YEAR) + "/3/10 15:30", new RelativeTimeFormatter(true).format(context, afternoon.getTimeInMillis()));
	}

	@Test
	public void platformTrustManagerRefusesACertificateThatNoAuthorityVouchesFor() throws Exception {
		X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(SELF_SIGNED)));
		// The certificate is self-signed, so no authority in the platform's store issued it, and
		// the check must throw CertificateException.
		assertThrows(CertificateException.class,
				() -> new PlatformTrustManager().checkServerTrusted(new X509Certificate[] { selfSigned }, "ECDHE_ECDSA"));
	}

	// A certificate for localhost that signs itself.
	private static final String SELF_SIGNED = "MIIBfzCCASWgAwIBAgIUbDlikfK7MTefyJy2UVsP0kIMxL4wCgYIKoZIzj0EAwIw"
			+ "FDESMBAGA1UEAwwJbG9jYWxob3N0MCAXDTI2MTIxNTIyMzQ1NloYDzIxMjYxMTIxMjIzNDU2WjAUMRIwEAYDVQQDDAlsb2NhbGhvc3QwWTATBgcqhkjO"
			+ "PQIBBggqhkjOPQMBBwNCAATsHJ3DQld3bK6b3Wz1j5hiH2Y8iOnIY9ddk/ZCY3KrdErs7ZbNWdFwdd49NWvNvFsYIqaBuNqZkjUCAcdWGjMyo1MwUTAd"
			+ "BgNVHQ4EFgQUHxKc9TP5hIrXLA+LAlzCsDaA7T8wHwYDVR0jBBgwFoAUHxKc9TP5hIrXLA+LAlzCsDaA7T8wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjO"
			+ "PQQDAgNIADBFAiAv4JyJp6cCR07RypFLwKsoRY8jt3ZyWMQ/1cmnICRpvAIhALCGlAcwa6gqgG4LJO+kaGzxg1SYNSv15+R0P7B3Zw+r";

	@Test
	public void dialogFactoryMakesAnAlertWhoseOkButtonReportsItsId() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		// A one-element array so the listener lambda can write the id it receives.
		int[] clicked = { 0 };
		AlertDialog dialog = (AlertDialog) DialogFactory.createAlertDialog(controller.get(), 7, "Title", "Message",
				android.R.string.ok, android.R.string.cancel, id -> clicked[0] = id);
		dialog.show();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's posted work, which delivers id 7 to the listener and dismisses
		// the dialog.
		shadowOf(getMainLooper()).idle();
		assertEquals(7, clicked[0]);
		assertTrue(!dialog.isShowing());
	}
}
